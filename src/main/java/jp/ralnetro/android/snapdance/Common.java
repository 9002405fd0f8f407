/*
 * Keeps app-wide static state and helpers: a JSON settings tree saved to a file, the external
 * storage state, the app's picture folder paths, and routines that decode and scale bitmaps.
 * setAppContext must run before initCommon, which records the storage state and then calls
 * loadSettingData. That method parses the saved JSON or, if none is found, builds defaults through
 * createSettingDataFile, which also saves them. The getters and setters work on mRootObj in
 * memory, and each setter raises mIsSettingUpdate so that saveSettingData writes only when
 * something changed. Bitmap loading picks a decode sample size, decodes, and passes the result
 * through getResizeBitmap to getResizeBitmapWithMatrix, which crops and scales it and then
 * recycles the source.
 */
package jp.ralnetro.android.snapdance;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share a single settings tree and context.
 */
public class Common {

	//===========================================================
	// リソース/変数
	//===========================================================
	private static final String CLASS_TAG = Common.class.getSimpleName();

	/**
	 * Set once by setAppContext and cleared by relCommonResource. getDataDirPath for dancer
	 * folders, the private-file branch of load and save, and the log lines of the dancer path
	 * accessors all dereference it, so any of them throws NullPointerException while it is null.
	 */
	private static volatile Context mContext = null;		// コンテキスト
	/**
	 * Chooses where the settings file is read and written: the shared Pictures folder when true,
	 * the app-private file store when false.
	 */
	private static boolean			mDebuggable = false;	// デバッグ可能フラグ

	/**
	 * Root of the settings: a "Guide" object with two booleans and a "DancerList" array with one
	 * object per dancer (four part paths plus PresetID). It stays null until loadSettingData
	 * succeeds, and every accessor returns a default value while it is null.
	 */
	private static JSONObject mRootObj = null;					// 設定データ格納領域
	/**
	 * Dirty flag raised by each successful setter and by initDancerData; saveSettingData writes
	 * nothing while it is false and clears it only after a write completes.
	 */
	private static boolean    mIsSettingUpdate = false;			// 設定更新フラグ

	/**
	 * Captured once when the class loads; used for every String.format call here.
	 */
	private static Locale     mLocale = Locale.getDefault();	// ロケール設定
	/**
	 * Written only by checkSDcardStatus and read only by getSDcardStatus.
	 */
	private static boolean    mSdEnabled = false;				// SDカードアクセス可否

	public static final String KEY_NUM_OF_SHOTS   = "NumberOfShots";		// 撮影枚数キー値
	public static final String KEY_CAMERA_PHASE   = "cameraPhase";			// カメラフェイズキー値
	public static final String KEY_INITIALIZE     = "isInit";				// 初期化キー値
	public static final String KEY_PHOTO_UPDATE   = "photoUpdate";			// 写真更新キー値
	public static final String KEY_FILE_PATH      = "FilePath";				// ファイルパスキー値
	public static final String KEY_START_PHASE    = "startPhase";			// 開始フェーズキー値
	public static final String KEY_RETURN_PHASE   = "returnPhase";			// 遷移フェーズキー値
	public static final String KEY_CONTENT_ID     = "contentID";			// 動画IDキー値
	public static final String KEY_CONTENT_PARAM  = "contentParam";			// 動画再生パラメータキー値
	public static final String KEY_PHOTO_ID       = "photoID";				// 写真IDキー値

	/**
	 * Used two ways: as a bare name for openFileInput/openFileOutput, and appended to the public
	 * folder path in debuggable mode.
	 */
	private static final String SETTING_FILE_NAME = "setting.dat";			// 設定データファイル名
	private static final String DANCER_IMG_DIR_NAME = "SnapDance";			// ダンサー画像フォルダ名

	// ダンサー識別子
	public static final int DANCER_ID_1 = 0;
	/**
	 * DANCER_ID_NON (3) doubles as the number of stored dancers: createSettingDataFile creates
	 * entries for IDs 0, 1 and 2 only.
	 */
	public static final int DANCER_ID_2 = 1;
	public static final int DANCER_ID_3 = 2;
	public static final int DANCER_ID_NON = 3;
	public static final int DANCER_ID_MAX = 4;

	/**
	 * Indexed by dancer ID for log output only. Because the setters log after their try block, an
	 * ID above 3 throws ArrayIndexOutOfBoundsException even after a successful update.
	 */
	public static final String[] tDancerIdStr = {					// ダンサー識別子
		"DANCER_ID_1",
		"DANCER_ID_2",
		"DANCER_ID_3",
		"DANCER_ID_NON",
	};

	// カメライベント定義
	public static final int	PHASE_CAMERA_INVALID = 0;			// フェイズ無効
	public static final int	PHASE_CAMERA_SELECT	= 1;			// フェイズ選択
	public static final int	PHASE_CAMERA_SHOOTING = 2;			// フェイズ撮影
	public static final int	PHASE_CAMERA_PREVIEW = 3;			// フェイズプレビュー

	public static final String[] tCameraPhaseStr = {			// カメライベント名称
			"PHASE_CAMERA_INVALID",
			"PHASE_CAMERA_SELECT",
			"PHASE_CAMERA_SHOOTING",
			"PHASE_CAMERA_PREVIEW",
	};

	// 各パーツ識別子
	public static final int	PARTS_TYPE_HEAD_F = 0;				// 頭部前
	public static final int	PARTS_TYPE_BODY_F = 1;				// 胴部前
	public static final int	PARTS_TYPE_HEAD_B = 2;				// 頭部後
	public static final int	PARTS_TYPE_BODY_B = 3;				// 胴部後
	/**
	 * These part indices select entries of tPartsResourceID, tPartsNameID, tFrameImageID,
	 * tMaskImageID and tPartsTypeTag, and the columns of tPresetDataResourceID, so all of those
	 * arrays must keep this order.
	 */
	public static final int	PARTS_TYPE_MAX_NUM = 4;				// 最大パーツ数

	public static final int[] tPartsResourceID = {	// 各パーツのリソースID
		R.id.hf_image,
		R.id.bf_image,
		R.id.hb_image,
		R.id.bb_image
	};

	public static final int[] tPartsNameID = {				// 各パーツの名称ID
		R.string.parts_name_hf,
		R.string.parts_name_bf,
		R.string.parts_name_hb,
		R.string.parts_name_bb
	};

	public static final int[] tFrameImageID = {				// 外枠画像
		R.drawable.framehf,
		R.drawable.framebf,
		R.drawable.framehb,
		R.drawable.framebb
	};

	public static final int[] tMaskImageID = {				// マスク画像
		R.drawable.maskhf,
		R.drawable.maskbf,
		R.drawable.maskhb,
		R.drawable.maskbb
	};

	/**
	 * The stored PresetID value is one of these drawable resource IDs, not an index.
	 * initDancerData seeds dancer n with entry n, and getPresetDataResourcePrimaryKey and
	 * getItemID map the value back to a row by comparing against this array.
	 */
	public static final int[] tPreTextureID = {				// プリセットテクスチャ
		R.drawable.colorred,
		R.drawable.colorblue,
		R.drawable.colorgreen,
		R.drawable.coloryellow
	};

	public static final int	PRESET_DATA_KEY_RED = 0;			// 赤ダンサーID
	public static final int	PRESET_DATA_KEY_BLUE = 1;			// 青ダンサーID
	public static final int	PRESET_DATA_KEY_GREEN = 2;			// 緑ダンサーID
	public static final int	PRESET_DATA_KEY_YELLOW = 3;			// 黄ダンサーID

	/**
	 * Rows are selected by PRESET_DATA_KEY_* and columns by PARTS_TYPE_*. Column 0 holds the same
	 * color texture as tPreTextureID, and the other three columns hold the body and back images.
	 */
	public static final int[][] tPresetDataResourceID = {	// プリセットデータリソースID
		{ // 赤ダンサーデータ
			R.drawable.colorred,
			R.drawable.men1_body_front,
			R.drawable.men1_head_back,
			R.drawable.men1_body_back
		},
		{ // 青ダンサーデータ
			R.drawable.colorblue,
			R.drawable.woman1_body_front,
			R.drawable.woman1_head_back,
			R.drawable.woman1_body_back
		},
		{ // 緑ダンサーデータ
			R.drawable.colorgreen,
			R.drawable.woman2_body_front,
			R.drawable.woman2_head_back,
			R.drawable.woman2_body_back
		},
		{ // 黄ダンサーデータ
			R.drawable.coloryellow,
			R.drawable.men2_body_front,
			R.drawable.men2_head_back,
			R.drawable.men2_body_back
		}
	};

	private static final String DATA_TAG_ITEM_GUIDE  = "Guide";				// ガイド
	private static final String DATA_TAG_ITEM_DANCER = "DancerList";		// ダンサーリスト
	public static final String DATA_TAG_GUIDE_PHOTO   = "GuidePhoto";		// フォトガイドタグ
	public static final String DATA_TAG_GUIDE_DANCE   = "GuideDance";		// ダンスガイドタグ
	public static final String DATA_TAG_PRESET_ID     = "PresetID";			// プリセットIDタグ
	public static final String DATA_TAG_PARTS_HF      = "HeadFront";		// 頭部前の画像データタグ
	public static final String DATA_TAG_PARTS_BF      = "BodyFront";		// 胴部前の画像データタグ
	public static final String DATA_TAG_PARTS_HB      = "HeadBack";			// 頭部後の画像データタグ
	public static final String DATA_TAG_PARTS_BB      = "BodyBack";			// 胴部後の画像データタグ
	/**
	 * JSON keys of the four part paths inside each dancer object, in PARTS_TYPE_* order.
	 */
	private static final String[] tPartsTypeTag = {							// 画像タイプタグ
		DATA_TAG_PARTS_HF,
		DATA_TAG_PARTS_BF,
		DATA_TAG_PARTS_HB,
		DATA_TAG_PARTS_BB
	};

	public static final int	SCALE_FIT_WIDTH_CENTER = 0;		// 幅フィットセンタリング
	public static final int	SCALE_FIT_WIDTH_TOP = 1;			// 幅フィットトップ

	public static final int	SCALE_FIT_HEIGHT_CENTER = 2;		// 高さフィットセンタリング
	public static final int	SCALE_FIT_HEIGHT_TOP = 3;			// 高さフィットトップ

	public static final int	SCALE_FIT_POWER_OF_2_CENTER = 4;	// 2の乗数フィットセンタリング
	public static final int	SCALE_FIT_POWER_OF_2_TOP = 5;		// 2の乗数フィットトップ
	public static final int	SCALE_FIT_POWER_OF_2_TOP_MATCH = 6;	// 2の乗数フィットトップ（マッチ）

	/**
	 * Indexed by scale type for logging. A type above 6 makes the lookup throw, which the bitmap
	 * loaders catch, and they then return null.
	 */
	private static final String[] tScaleTypeStr = {							// スケール名
		"SCALE_FIT_WIDTH_CENTER",
		"SCALE_FIT_WIDTH_TOP",
		"SCALE_FIT_HEIGHT_CENTER",
		"SCALE_FIT_HEIGHT_TOP",
		"SCALE_FIT_POWER_OF_2_CENTER",
		"SCALE_FIT_POWER_OF_2_TOP",
		"SCALE_FIT_POWER_OF_2_TOP_MATCH"
	};

	public static final int LAUNCH_REQUEST_INVALID = 0xFFFF;			// 起動要求なし
	public static final int LAUNCH_REQUEST_PHOTO = 1;					// 起動要求フォト画面
	public static final int LAUNCH_REQUEST_MXE = 2;						// 起動要求モバイルエクスペリエンス

	/**
	 * Matches the content size below: 1920 / 1080 = 16 / 9 ≈ 1.778.
	 */
	public static final float MXE_ASPECT_RATIO_16_9 = 16f / 9f;			// レターボックスアスペクト比（横）
	public static final int MXE_CONTENT_WIDTH = 1920;					// コンテンツ横幅
	public static final int MXE_CONTENT_HEIGHT = 1080;					// コンテンツ高さ

	// 踊りコンテンツ
	public static final int ART_LTV_ID_DAU = 820;						// DAU
	// コンテンツパラメータ
	public static final int ART_LTV_TIMER_VALUE_DAU = 6500;		// DAU(6.5sec)

	//----------------------------------------------------------
	// アイテムID
	public static final int DANCER_ITEM_NON = 0;				// なし
	/**
	 * Values returned by getDancerItemID: NON when a dancer uses its own images, and 1 to 4 for
	 * the red, blue, green and yellow presets.
	 */
	public static final int DANCER_ITEM_1 = 1;					// 赤
	public static final int DANCER_ITEM_2 = 2;					// 青
	public static final int DANCER_ITEM_3 = 3;					// 緑
	public static final int DANCER_ITEM_4 = 4;					// 黄
	public static final int DANCER_ITEM_MAX = 5;				// MAX

	//===========================================================
	// メソッド
	//===========================================================
	/**
	 * コンテキスト設定
	 */
	public static void setAppContext(Context context) {
		// Only the first call after start-up or after relCommonResource takes effect. The
		// application context is stored so that the static field does not keep an activity alive.
		// A null argument throws NullPointerException.
		if (mContext == null) {
		    // 初回のみ生存責務のある ApplicationContext を設定
		    mContext = context.getApplicationContext();
		}
	}

	/**
	 * デバッグ可能か確認
	 * @return デバッグ可能ならtrue
	 */
	public static boolean isDebuggable() {
		return mDebuggable;
	}

	/**
	 * ロケール取得
	 */
	public static Locale getLocale() {
		return mLocale;
	}

	/**
	 * アプリケーション版初期化処理
	 * @return true 成功/false 失敗
	 */
	public static boolean initCommon() {
		// The storage check runs in read-write mode and does not affect the return value, which is
		// the result of loadSettingData alone.
		Clog.d(CLASS_TAG, "Call");
		boolean ret = true;

		// SDカードの利用可否を設定
		checkSDcardStatus(false);

		// 設定ファイル確認
		ret = loadSettingData();

		return ret;
	}

	/**
	 * 共通リソース開放処理
	 */
	public static void relCommonResource() {
		// Clearing mRootObj forces the next loadSettingData to read the file again, so unsaved
		// changes are lost unless saveSettingData runs first. mIsSettingUpdate is left as it was.
		mRootObj = null;
		mContext = null;
	}

	/**
	 * カレンダーフォーマット文字列取得
	 */
	public static String getCalendarStr() {
		Calendar calendar = Calendar.getInstance();
		// "%2d" pads with a space, not a zero, so month 3 prints as " 3" and minute 7 as " 7". The
		// year is not padded.
		String calendarStr = String.valueOf(calendar.get(Calendar.YEAR))
				+ "/" + String.format(mLocale, "%2d",(calendar.get(Calendar.MONTH) + 1))
				+ "/" + String.format(mLocale, "%2d",(calendar.get(Calendar.DATE)))
				+ " " + String.format(mLocale, "%2d",(calendar.get(Calendar.HOUR_OF_DAY)))
				+ ":" + String.format(mLocale, "%2d",(calendar.get(Calendar.MINUTE)))
				+ ":" + String.format(mLocale, "%2d",(calendar.get(Calendar.SECOND)));
		return calendarStr;
	}

	/**
	 * SDカードの状態をチェック
	 * @param readOnlyMode ReadOnlyフラグ(true:読込のみ/false:読込＆書込)
	 */
	public static void checkSDcardStatus(boolean readOnlyMode) {
		// SDカードの状態を確認
		String state = Environment.getExternalStorageState();
		// MEDIA_MOUNTED means the storage can be read and written.
		boolean ret = Environment.MEDIA_MOUNTED.equals(state);

		// A read-only request also accepts MEDIA_MOUNTED_READ_ONLY; a read-write request accepts
		// only MEDIA_MOUNTED.
		if(readOnlyMode) {
			// 読込のみの場合、マウント状態を確認
			ret = ret?true:Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		}

		mSdEnabled = ret;

		Clog.d(CLASS_TAG, state);
	}

	/**
	 * SDカードアクセスが可能か
	 * @return SDカードアクセスが可能ならtrue
	 */
	public static boolean getSDcardStatus() {
		Clog.d(CLASS_TAG, "mSdEnabled = " + mSdEnabled);
		return mSdEnabled;
	}

	/**
	 * ディレクトリが無い場合は作成
	 * @param dir 作成するディレクトリ名
	 * @return 作成可否(true:作成済み/false:一時的に作成失敗)
	 */
	public static boolean createDirectory(String dir) {
		File file = new File(dir);
		boolean ret = true;

		// An existing path counts as success even if it is a plain file; mkdirs returns false when
		// any part of the tree cannot be created.
		if(!file.exists()) {
			ret = file.mkdirs();
		}

		Clog.d(CLASS_TAG,"ret = " + ret);
		return ret;
	}

	/**
	 * 各ディレクトリのパス文字列を取得
	 * @param dirType ディレクトリタイプ
	 * @param intOpt 整数値オプション
	 * @return ディレクトリパス文字列
	 */
	public static final int DIR_TYPE_APP_ROOT		= 0;	// アプリケーションファイル
	public static final int DIR_TYPE_DANCER_IMAGE	= 1;	// ダンサー画像

	/**
	 * The dancer case builds "/" + the dancer string + intOpt as two zero-padded digits, then
	 * falls through so the root case prepends Pictures/SnapDance. For example, intOpt 3 gives
	 * ".../Pictures/SnapDance/<dancer>03". Any other dirType returns null.
	 */
	public static String getDataDirPath(int dirType, int intOpt) {
		String filePath = null;

		// ファイルの種別でフォルダ名を取り出す
		switch(dirType) {
		// No break here: control continues into DIR_TYPE_APP_ROOT so that the dancer subfolder is
		// appended to the root path.
		case DIR_TYPE_DANCER_IMAGE:
			filePath = File.separator
					 + mContext.getString(R.string.dancer)
					 + String.format(mLocale, "%1$02d", intOpt);

			// thru

		case DIR_TYPE_APP_ROOT:
			// filePath is non-null here only when the dancer case ran first.
			if(filePath != null) {
				// アプリ一時ファイルを保存するパスを生成
				filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + DANCER_IMG_DIR_NAME + filePath;
			} else {
				// アプリ一時ファイルを保存するパスを生成
				filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + DANCER_IMG_DIR_NAME;
			}
			break;

		// Unknown types return null; getSettingFilePath passes APP_ROOT, so it always gets a path.
		default:
			break;
		}

		return filePath;
	}

	/**
	 * 設定ファイルパスを取得
	 * @return 設定ファイルのパス文字列
	 */
	private static String getSettingFilePath() {
		String filePath = null;

		// Gives <Pictures>/SnapDance/setting.dat; this path is used only by the debuggable
		// branches.
		filePath = getDataDirPath(DIR_TYPE_APP_ROOT, 0) + File.separator + SETTING_FILE_NAME;

		Clog.d(CLASS_TAG, filePath);

		return filePath;
	}

	/**
	 * 設定データ読み込み
	 * @return 成功/失敗
	 */
	public static boolean loadSettingData() {
		// Loads once: when mRootObj already exists, the method returns true without touching
		// storage.
		boolean ret = false;

		try {
			if (mRootObj == null) {
				// 設定ファイルを確認
				// →存在しなければ作り始めのデータを格納
				if(!createDirectory(getDataDirPath(DIR_TYPE_APP_ROOT, 0))) {
					// The public folder is created before either read branch, so a failure here
					// returns false even when the private file store would be used.
					Clog.e(CLASS_TAG, "Failed to create directory");
					return ret;
				}

				// root要素を生成
				String buffStr = null;
				// Debuggable mode reads the whole file into a buffer sized by available() and
				// decodes it with the platform default charset.
				if (isDebuggable()) {
					String filePath = getSettingFilePath();
					if(filePath == null) {
						return ret;
					}

					InputStream input = new FileInputStream(filePath);
					int size = input.available();
					byte[] buff = new byte[size];
	                input.read(buff);
	                input.close();

	                buffStr = new String(buff);
				} else {
					// ファイル存在確認するなら絶対パスじゃないと駄目
					InputStream input = mContext.openFileInput(SETTING_FILE_NAME);

					// Only the first line is read. saveSettingData writes JSONObject.toString(),
					// which produces the whole object on one line, so the read gets all of it.
					BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
					buffStr = br.readLine();
					br.close();
				}

                // readLine returns null for an empty file; that case is treated like a missing
                // file and defaults are written.
                if (buffStr != null) {
                	// 設定データ保存領域確保
					mRootObj = new JSONObject(buffStr);

					ret = true;
                } else {
                	// 設定ファイルが無い or 空データが渡された場合は、ファイルを新規作成
                	ret = createSettingDataFile();
                }

				Clog.d(CLASS_TAG,"mRootObj = " + mRootObj);
			} else {
				// Settings are already in memory, so there is nothing to do.
				ret = true;
			}
		} catch (FileNotFoundException e) {
		    // ファイルが無い場合は作り始めのデータを格納
			Clog.d(CLASS_TAG, e.getMessage());
			// The first run normally lands here, because openFileInput throws when the private
			// file does not exist yet; defaults are then built and saved.
			ret = createSettingDataFile();
		} catch (IOException e) {
			// On a read error mRootObj keeps its previous value (null on first load), so setters
			// return false and getters return defaults.
			Clog.e(CLASS_TAG, "Can't accessing file = " + e.getMessage());
			e.printStackTrace();
		} catch (JSONException e) {
			// Text that does not parse as JSON leaves mRootObj null; the defaults are not rebuilt,
			// so the bad file stays in place.
			Clog.e(CLASS_TAG, "JSON format error = " + e.getMessage());
			e.printStackTrace();
		}

		Clog.d(CLASS_TAG, "ret = " + ret);

		return ret;
	}

	/**
	 * 設定ファイル保存
	 * @return 成功/失敗
	 */
	public static boolean saveSettingData() {
		// Returns false only when there are no settings or the file could not be opened. When
		// nothing has changed it returns true without writing.
		boolean ret = false;

		if(mRootObj != null) {
			// 設定に更新が無い場合は処理無し
			if(!mIsSettingUpdate) {
				return true;
			}

			try {
				if (isDebuggable()) {
					// The false argument truncates the file instead of appending to it.
					FileOutputStream fos = new FileOutputStream(getSettingFilePath(), false);
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
					PrintWriter pw = new PrintWriter(bw);
					pw.write(mRootObj.toString());
					pw.close();
				} else {
					// MODE_PRIVATE replaces the app-private file with the new content.
					FileOutputStream outputStream = mContext.openFileOutput(SETTING_FILE_NAME, Context.MODE_PRIVATE);
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
					PrintWriter pw = new PrintWriter(bw);
					pw.write(mRootObj.toString());
					pw.close();
				}

				// データ更新をクリア
				mIsSettingUpdate = false;
				// The dirty flag above is cleared only once close has returned, so a failed open
				// leaves it set and a later call tries again.
				ret = true;
			} catch (UnsupportedEncodingException e) {
				Clog.e(CLASS_TAG, "Unsupported encoding = " + e.getMessage());
				Clog.e(CLASS_TAG, e.getMessage());
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				Clog.e(CLASS_TAG, e.getMessage());
				e.printStackTrace();
			}

			Clog.d(CLASS_TAG, (ret?"OK":"NG"));
		}

		return ret;
	}

	/**
	 * ガイド表示フラグ設定
	 * @param dataTag フラグデータタグ
	 * @param guideDispFlag ガイド表示フラグ
	 * @return 成功/失敗
	 */
	public static boolean setGuideDispFlag(String dataTag, boolean guideDispFlag) {
		// Returns false when settings are missing or the tag is not a boolean in the Guide object.
		// An unchanged value returns true without marking the settings dirty.
		boolean ret = false;

		if(mRootObj == null) {
			return ret;
		}

		try {
			JSONObject guideData = mRootObj.getJSONObject(DATA_TAG_ITEM_GUIDE);

			// getBoolean throws JSONException for an unknown tag, so only tags seeded in
			// createSettingDataFile (GuidePhoto, GuideDance) can be set.
			if(guideDispFlag == guideData.getBoolean(dataTag)) {
				// 設定データを上書きする必要無し
				return true;
			} else {
				// per page data set
				guideData.put(dataTag, guideDispFlag);

				// write date back
				mRootObj.put(DATA_TAG_ITEM_GUIDE, guideData);

				Clog.d(CLASS_TAG, dataTag + " = " + guideDispFlag);

				mIsSettingUpdate = true;
				ret = true;
			}
		} catch (JSONException e) {
			Clog.e(CLASS_TAG, "JSON format error = " + e.getMessage());
			e.printStackTrace();
		}

		Clog.d(CLASS_TAG, (dataTag + " " + (ret?"OK":"NG")));

		return ret;
	}

	/**
	 * ガイド表示フラグ取得
	 * @param dataTag フラグデータタグ
	 * @return ガイド表示フラグ(true:表示する/false:表示しない)
	 */
	public static boolean getGuideDispFlag(String dataTag) {
		// The default is true, so guides are shown whenever settings are missing or the tag cannot
		// be read.
		boolean ret = true;

		if(mRootObj == null) {
			return ret;
		}

		try {
			JSONObject guideData = mRootObj.getJSONObject(DATA_TAG_ITEM_GUIDE);

			ret = guideData.getBoolean(dataTag);
		} catch (JSONException e) {
			Clog.e(CLASS_TAG, "JSON format error = " + e.getMessage());
			e.printStackTrace();
		}

		Clog.d(CLASS_TAG, (dataTag + " = " + ret));

		return ret;
	}

	/**
	 * フィギア画像パス設定
	 * @param dancerID ダンサーID
	 * @param partsID パーツID
	 * @param filePath 画像パス文字列
	 * @return 成功/失敗
	 */
	public static boolean setDancerFilePath(int dancerID, int partsID, String filePath) {
		// dancerID must be 0 to 2; a larger value makes getJSONObject throw JSONException and the
		// method returns false. partsID must be 0 to 3, because tPartsTypeTag is indexed outside
		// the JSONException handler.
		boolean ret = false;

		if(mRootObj == null) {
			return ret;
		}

		try {
			JSONArray dancerArary = mRootObj.getJSONArray(DATA_TAG_ITEM_DANCER);
			JSONObject dancerData = dancerArary.getJSONObject(dancerID);

			dancerData.put(tPartsTypeTag[partsID], filePath);

			// write date back
			dancerArary.put(dancerID, dancerData);
			mRootObj.put(DATA_TAG_ITEM_DANCER, dancerArary);

			mIsSettingUpdate = true;
			ret = true;
		} catch (JSONException e) {
			Clog.e(CLASS_TAG, "JSON format error = " + e.getMessage());
			e.printStackTrace();
		}

		// These logs run even after a failure and need mContext for the part name.
		Clog.d(CLASS_TAG, tDancerIdStr[dancerID] + " = " + ret);
		Clog.d(CLASS_TAG, "partsID = " + mContext.getString(tPartsNameID[partsID]));
		Clog.d(CLASS_TAG, "path    = " + filePath);

		return ret;
	}

	/**
	 * ダンサーフィギア画像パス取得
	 * @param dancerID ダンサーID
	 * @param partsID パーツID
	 * @return 画像パス文字列
	 */
	public static String getDancerFilePath(int dancerID, int partsID) {
		// Returns "" for a part never set, because initDancerData seeds every part with an empty
		// string, and null when settings are missing or the lookup fails.
		String ret = null;

		if(mRootObj == null) {
			return ret;
		}

		try {
			JSONArray dancerArary = mRootObj.getJSONArray(DATA_TAG_ITEM_DANCER);
			JSONObject dancerData = dancerArary.getJSONObject(dancerID);

			ret = dancerData.getString(tPartsTypeTag[partsID]);
		} catch (JSONException e) {
			Clog.e(CLASS_TAG, "JSON format error = " + e.getMessage());
			e.printStackTrace();
		}

		Clog.d(CLASS_TAG, tDancerIdStr[dancerID] + " = " + ret);
		Clog.d(CLASS_TAG, "partsID = " + mContext.getString(tPartsNameID[partsID]));

		return ret;
	}

	/**
	 * プリセットテクスチャID設定
	 * @param dancerID ダンサーID
	 * @param presetID プリセットテクスチャID
	 * @return 成功/失敗
	 */
	public static boolean setPresetTextureID(int dancerID, int presetID) {
		// Stores a drawable resource ID from tPreTextureID, not an index; getPresetDataResourceID
		// and getItemID expect that form.
		boolean ret = false;

		if(mRootObj == null) {
			return ret;
		}

		try {
			JSONArray dancerArary = mRootObj.getJSONArray(DATA_TAG_ITEM_DANCER);
			JSONObject dancerData = dancerArary.getJSONObject(dancerID);

			dancerData.put(DATA_TAG_PRESET_ID, presetID);

			// write date back
			dancerArary.put(dancerID, dancerData);
			mRootObj.put(DATA_TAG_ITEM_DANCER, dancerArary);

			mIsSettingUpdate = true;
			ret = true;
		} catch (JSONException e) {
			Clog.e(CLASS_TAG, "JSON format error = " + e.getMessage());
			e.printStackTrace();
		}

		Clog.d(CLASS_TAG, tDancerIdStr[dancerID] + " = " + ret);
		Clog.d(CLASS_TAG, "presetID = " + presetID);

		return ret;
	}

	/**
	 * プリセットテクスチャID取得
	 * @param dancerID ダンサーID
	 * @return プリセットテクスチャID
	 */
	public static int getPresetTextureID(int dancerID) {
		// Returns 0 when settings are missing or the lookup fails; getPresetDataResourcePrimaryKey
		// then falls back to the red row.
		int presetID = 0;

		if(mRootObj == null) {
			return presetID;
		}

		try {
			JSONArray dancerArary = mRootObj.getJSONArray(DATA_TAG_ITEM_DANCER);

			presetID = dancerArary.getJSONObject(dancerID).getInt(DATA_TAG_PRESET_ID);
		} catch (JSONException e) {
			Clog.e(CLASS_TAG, "JSON format error = " + e.getMessage());
			e.printStackTrace();
		}

		// Logged in hex because the value is a resource ID.
		Clog.d(CLASS_TAG, (tDancerIdStr[dancerID] + " = 0x" + String.format(mLocale, "%x", presetID)));

		return presetID;
	}

	/**
	 * 設定データファイル作成
	 * @return 成功/失敗
	 */
	private static boolean createSettingDataFile() {
		// Replaces mRootObj with defaults: both guide flags true and three dancers with empty part
		// paths. The return value is that of saveSettingData; if saving fails, the defaults still
		// stay in memory, so accessors keep working while loadSettingData reports false.
		boolean ret = false;

		Clog.d(CLASS_TAG, "Call");

		try {
			// Create root JSON object
			mRootObj = new JSONObject();

			// create one page data
			JSONObject oneData = new JSONObject();
			oneData.put(DATA_TAG_GUIDE_PHOTO, true);
			oneData.put(DATA_TAG_GUIDE_DANCE, true);

			// Set one page data back into root object
			mRootObj.put(DATA_TAG_ITEM_GUIDE, oneData);

			// ダンサーリスト作成
			JSONArray dancerArary = new JSONArray();
			// Stops before DANCER_ID_NON, creating entries 0, 1 and 2 only; dancer IDs 3 and above
			// are not stored.
			for(int dancerID = 0; dancerID < DANCER_ID_NON; dancerID++) {
				dancerArary.put(initDancerData(dancerID));
			}

			// ダンサーリスト登録
			mRootObj.put(DATA_TAG_ITEM_DANCER, dancerArary);

			// The flag must be set here, or saveSettingData would return true without writing the
			// new file.
			mIsSettingUpdate = true;

			// 設定ファイル保存
			ret = saveSettingData();
		} catch (JSONException e) {
			Clog.e(CLASS_TAG, "JSON format error = " + e.getMessage());
			e.printStackTrace();
		}

		Clog.d(CLASS_TAG, "ret = " + ret);

		return ret;
	}

	/**
	 * ダンサーデータ初期化
	 * @param dancerID ダンサーID
	 * @return 初期化されたオブジェクト
	 */
	private static JSONObject initDancerData(int dancerID) {
		// 設定データ保存領域確保
		JSONObject dancerData = new JSONObject();

		// dancerID also indexes tPreTextureID below, so only 0 to 3 are valid;
		// createSettingDataFile passes 0 to 2 (red, blue, green).
		Clog.d(CLASS_TAG,tDancerIdStr[dancerID]);

		try {
			for(int partsID = 0; partsID < PARTS_TYPE_MAX_NUM; partsID++) {
				dancerData.put(tPartsTypeTag[partsID], "");
			}
			dancerData.put(DATA_TAG_PRESET_ID, tPreTextureID[dancerID]);
		} catch (JSONException e) {
			Clog.e(CLASS_TAG, "JSON format error = " + e.getMessage());
			e.printStackTrace();
		}

		// Raised here as well, so building a dancer entry alone marks the settings as needing a
		// save.
		mIsSettingUpdate = true;

		return dancerData;
	}



	//===========================================================
	// サイズ/スケール関連
	//===========================================================
	/**
	 * 与えられた数値が2の乗数か確認
	 * @param num 乗数値か確認する値
	 * @return 2の乗数ならtrue
	 */
	public static boolean isPowerOf2(int num) {
		// num & (num - 1) clears the lowest set bit, so the result is zero only when at most one
		// bit is set. For 8: 0111 & 1000 = 0, true. For 6: 0101 & 0110 = 0100, false. Zero and
		// Integer.MIN_VALUE also return true.
		boolean ret = ( ( num - 1 ) & num ) == 0;

		Clog.d(CLASS_TAG, num + " ret = " + ret);

		return ret;
	}

	/**
	 * 与えられた数値を2の乗数化
	 * @param num 2の乗数に変換する基準値
	 * @return 変換後の数値
	 */
	public static int roundUpPowerOf2(int num) {
	    // The decrement makes exact powers map to themselves. Example: 100 becomes 99 (1100011),
	    // the shifts fill the lower bits to get 1111111 (127), and the increment gives 128; 64
	    // becomes 63, stays 63, and returns 64. An input of 0 returns 0, and inputs above 2^30
	    // overflow to Integer.MIN_VALUE.
	    num--;

	    //
	    // 下位ビットの状態を上位ビットにコピーし、11111...を作る
	    //
	    num |= num >> 0x01;
	    num |= num >> 0x02;
	    num |= num >> 0x04;
	    num |= num >> 0x08;
	    num |= num >> 0x10;

	    // この値は 11111... になっているので 2 の冪の値にする
	    num++;

	    Clog.d(CLASS_TAG, "num = " + num);

	    return num;
	}

	/**
	 * リソースIDよりサイズ取得
	 * @param res リソースオブジェクト
	 * @param resID リソースID
	 * @return 横幅、高さ
	 */
	public static Rect getImageSizeFromResID(Resources res, int resID) {
		// Only the bounds are decoded. The Rect holds width in right and height in bottom, with
		// left and top left at 0.
		Rect size = new Rect();
		BitmapFactory.Options option = new BitmapFactory.Options();

		try {
	        // inJustDecodeBoundsをtrueに設定することでBitmapの生成を回避してサイズを取得
	        option.inJustDecodeBounds = true;  // trueだとbitmapを生成しない
			BitmapFactory.decodeResource(res, resID, option);

	        size.right = option.outWidth;
	        size.bottom = option.outHeight;

	        Clog.d(CLASS_TAG, "W = " + size.right + ", H = " + size.bottom);
		} catch (Exception e) {
			Clog.e(CLASS_TAG, "error = " + e.getMessage());
			e.printStackTrace();
		}

		return size;
	}

	/**
	 * 指定したサイズフィットのスケールを計算
	 * @return 表示数値/画像数値
	 */
	public static float getFitScale(int srcSize, int dstSize, boolean convPowOf2) {
		// Returns the target size divided by the source size. Example with src 300 and dst 200:
		// 200 / 300 ≈ 0.667, or with convPowOf2 256 / 300 ≈ 0.853. A srcSize of 0 gives Infinity
		// because the division is done in float.
		float scale = 0.0f;

		// 表示サイズ(指定時は2の累乗とする)
		int powOf2size = dstSize;

		if (convPowOf2) {
			// 2の累乗かを確認
			if (!isPowerOf2(dstSize)) {
				// 表示サイズを2の累乗化
				powOf2size = roundUpPowerOf2(dstSize);
			}
		}

		// スケール計算(表示サイズ割る画像サイズ)
		scale = (float)powOf2size / (float)srcSize;

		return scale;
	}

	/**
	 * アスペクト比算出
	 * @param width 横幅
	 * @param height 高さ
	 * @return アスペクト比
	 */
	public static float getAspectRatio(int width, int height) {
		// Divides the long side by the short side, so positive sizes give at least 1.0 whatever
		// the orientation; 1920×1080 and 1080×1920 both give about 1.778.
		float ratio = 1.0f;

		if(width < height) {
			// 横幅が短い
			ratio = getFitScale(width, height, false);
		} else {
			// 高さが短い
			ratio = getFitScale(height, width, false);
		}

		Clog.d(CLASS_TAG, ratio+"");

		return ratio;
	}

	/**
	 * ファイルパスからスケーリングしたBitmapを取得
	 * @param scaleType スケールタイプ
	 * @param filePath 画像パス文字列
	 * @param viewWidth ビューの横幅
	 * @param viewHeight ビューの高さ
	 * @return スケーリングBitmap
	 */
	public static Bitmap getResizeBitmapFromPath(int scaleType, String filePath, int viewWidth, int viewHeight) {
		// Decodes in two passes: first the bounds only, to choose a sample size that shrinks the
		// decode without going below the target, then the pixels. Those are handed to
		// getResizeBitmap for the exact scale and crop. All failures, including a null decode
		// result, are caught and return null.
		Bitmap retBmp = null;

		if(filePath == null) {
			return retBmp;
		}

		BitmapFactory.Options option = new BitmapFactory.Options();

		try {
	        // inJustDecodeBoundsをtrueに設定することでBitmapの生成を回避してサイズを取得
	        option.inJustDecodeBounds = true;  // trueだとbitmapを生成しない
			BitmapFactory.decodeFile(filePath, option);

			int srcWidth = option.outWidth;
			int srcHeight = option.outHeight;
			// Stays 1 unless the chosen source side is larger than the target, so images are never
			// subsampled when they are enlarged.
			int sampleSize = 1;
			double outSize=0;

			Clog.d(CLASS_TAG, "src W = " + srcWidth + ", H = " + srcHeight);
			Clog.d(CLASS_TAG, "dst W = " + viewWidth + ", H = " + viewHeight);

			int srcSize = 0;
			int dstSize = 0;

			// スケールタイプ別のサイズ設定
			switch(scaleType) {
			case SCALE_FIT_WIDTH_CENTER:
			case SCALE_FIT_WIDTH_TOP:
				// 幅で処理
				srcSize = srcWidth;
				dstSize = viewWidth;
				break;

			case SCALE_FIT_HEIGHT_CENTER:
			case SCALE_FIT_HEIGHT_TOP:
				// 高さで処理
				srcSize = srcHeight;
				dstSize = viewHeight;
				break;

			// Uses the shorter source side and the matching view side, with the view side rounded
			// up to a power of 2; getResizeBitmap later scales to the same rounded size.
			case SCALE_FIT_POWER_OF_2_CENTER:
				// 横幅高さの短い方で処理
				if(srcWidth > srcHeight) {
					srcSize = srcHeight;
					dstSize = viewHeight;
				} else {
					srcSize = srcWidth;
					dstSize = viewWidth;
				}

				// 2の乗数計算
				if(!isPowerOf2(dstSize)) {
					dstSize = roundUpPowerOf2(dstSize);
				}
				break;

			// The target is the shorter source side rounded up to a power of 2, so it is never
			// smaller than srcSize and the sample size stays 1.
			case SCALE_FIT_POWER_OF_2_TOP:
				// フルサイズ化
				// 横幅高さの短い方で処理
				if(srcWidth > srcHeight) {
					srcSize = srcHeight;
					dstSize = srcHeight;
				} else {
					srcSize = srcWidth;
					dstSize = srcWidth;
				}

				// 2の乗数計算
				if(!isPowerOf2(dstSize)) {
					dstSize = roundUpPowerOf2(dstSize);
				}
				break;

			// POWER_OF_2_TOP_MATCH and unknown types leave both sizes 0, so the image is decoded
			// at full size.
			default:
				// 処理なしで帰す
				break;
			}

			if(srcSize > dstSize) {
				// 縮小デコード用のサンプルサイズ算出
				outSize = (double)srcSize / (double)dstSize;

				// Example: src 1000, dst 300 gives 3.33, which floors to 3; 1000 / 3 = 333 is not
				// below 300, so the sample size stays 3 and the decoded side is about 333.
				sampleSize = (int)Math.floor(outSize);

				// Keeps the decoded side from dropping below the target, so the final scale step
				// shrinks the image instead of enlarging it.
				if( (srcSize/sampleSize) < dstSize) {
					sampleSize--;
				}

				if(sampleSize < 1){
					sampleSize = 1;
				}
			}

			Clog.d(CLASS_TAG, "sampleSize = " + sampleSize);

	        option.inJustDecodeBounds = false;	// 画像生成
	        option.inSampleSize = sampleSize;
	        Bitmap srcBmp = BitmapFactory.decodeFile(filePath, option);

			Clog.d(CLASS_TAG, "Decode W = " + srcBmp.getWidth() + ", H = " + srcBmp.getHeight());
			Clog.d(CLASS_TAG, "scaleType = " + tScaleTypeStr[scaleType]);

			retBmp = getResizeBitmap(scaleType, srcBmp, viewWidth, viewHeight);
		} catch (Exception e) {
			Clog.e(CLASS_TAG, "error = " + e.getMessage());
			e.printStackTrace();
		}

		return retBmp;
	}

	/**
	 * リソースIDからスケーリングしたBitmapを取得
	 * @param scaleType スケールタイプ
	 * @param res リソースオブジェクト
	 * @param resID リソースID
	 * @param viewWidth ビューの横幅
	 * @param viewHeight ビューの高さ
	 * @return スケーリングBitmap
	 */
	public static Bitmap getResizeBitmapFromResID(int scaleType, Resources res, int resID, int viewWidth, int viewHeight) {
		// Same two-pass flow as getResizeBitmapFromPath, but for a drawable resource. Only the
		// width and height fit types get a sample size here; the power-of-2 types decode at full
		// size and rely on getResizeBitmap alone.
		Bitmap retBmp = null;

		if(res == null) {
			return retBmp;
		}

		BitmapFactory.Options option = new BitmapFactory.Options();

		try {
			// This decode of the bounds fills its own options object; the one created above is
			// used only for the pixel decode.
			Rect srcImageSize = getImageSizeFromResID(res, resID);
			int srcWidth = srcImageSize.right;
			int srcHeight = srcImageSize.bottom;
			int sampleSize = 1;
			double outSize=0;

			Clog.d(CLASS_TAG, "src W = " + srcWidth + ", H = " + srcHeight);
			Clog.d(CLASS_TAG, "dst W = " + viewWidth + ", H = " + viewHeight);

			int srcSize = 0;
			int dstSize = 0;

			// スケールタイプ別のサイズ設定
			switch(scaleType) {
			case SCALE_FIT_WIDTH_CENTER:
			case SCALE_FIT_WIDTH_TOP:
				// 幅で処理
				srcSize = srcWidth;
				dstSize = viewWidth;
				break;

			case SCALE_FIT_HEIGHT_CENTER:
			case SCALE_FIT_HEIGHT_TOP:
				// 高さで処理
				srcSize = srcHeight;
				dstSize = viewHeight;
				break;

			default:
				// 処理なし
				break;
			}

			Clog.d(CLASS_TAG, "scaleType = " + tScaleTypeStr[scaleType]);

			if(srcSize > dstSize) {
				// 縮小デコード用のサンプルサイズ算出
				outSize = (double)srcSize / (double)dstSize;

				sampleSize = (int)Math.floor(outSize);

				if( (srcSize/sampleSize) < dstSize) {
					sampleSize--;
				}

				if(sampleSize < 1){
					sampleSize = 1;
				}
			}

			Clog.d(CLASS_TAG, "sampleSize = " + sampleSize);

	        option.inJustDecodeBounds = false;	// 画像生成
	        option.inSampleSize = sampleSize;
	        Bitmap srcBmp = BitmapFactory.decodeResource(res, resID, option);

			Clog.d(CLASS_TAG, "Decode W = " + srcBmp.getWidth() + ", H = " + srcBmp.getHeight());

			retBmp = getResizeBitmap(scaleType, srcBmp, viewWidth, viewHeight);
		} catch (Exception e) {
			Clog.e(CLASS_TAG, "error = " + e.getMessage());
			e.printStackTrace();
		}

		return retBmp;
	}

	/**
	 * スケーリングBitmap取得
	 * @param srcBmp リサイズ前の画像
	 * @param viewWidth ビューの横幅
	 * @param viewHeight ビューの高さ
	 * @return スケーリングBitmap
	 */
	public static Bitmap getResizeBitmap(int scaleType, Bitmap srcBmp, int viewWidth, int viewHeight) {
		// Builds a scale-only Matrix for the scale type and delegates cropping and bitmap creation
		// to getResizeBitmapWithMatrix, which takes over srcBmp and may recycle it.
		Bitmap retBmp = null;

		if(srcBmp == null) {
			return retBmp;
		}

		int srcWidth = srcBmp.getWidth();
		int srcHeight = srcBmp.getHeight();

		float widthScale=1.0f;
		float heightScale=1.0f;

		Matrix matrix = new Matrix();

		// スケールタイプ別のサイズ設定
		switch(scaleType) {
		// Both axes use the width ratio, so the aspect ratio is kept; any excess height is cropped
		// later for the CENTER variant.
		case SCALE_FIT_WIDTH_CENTER:
		case SCALE_FIT_WIDTH_TOP:
			// 画像の横幅と表示領域の横幅でフィットサイズ計算
			widthScale = getFitScale(srcWidth, viewWidth, false);
			heightScale = widthScale;
			break;

		case SCALE_FIT_HEIGHT_CENTER:
		case SCALE_FIT_HEIGHT_TOP:
			// 画像の高さと表示領域の高さでフィットサイズ計算
			heightScale = getFitScale(srcHeight, viewHeight, false);
			widthScale = heightScale;
			break;

		// Scales the shorter source side to the matching view side rounded up to a power of 2.
		// Example: 300×600 with view 200×400 gives 256 / 300 ≈ 0.853 on both axes.
		case SCALE_FIT_POWER_OF_2_CENTER:
			// 横幅高さの短い方で処理
			if(srcWidth < srcHeight) {
				// 幅で処理
				widthScale = getFitScale(srcWidth, viewWidth, true);
				heightScale = widthScale;
			} else {
				// 高さで処理
				heightScale = getFitScale(srcHeight, viewHeight, true);
				widthScale = heightScale;
			}
			break;

		// Uses no view size: each side goes to its own next power of 2. For example, 300×200
		// scales by 512/300 and 256/200, giving about 512×256. Sides that are already powers of 2
		// give exactly 1.0 and take the copy path later.
		case SCALE_FIT_POWER_OF_2_TOP:
			// 画像の横幅、高さで表示領域フルサイズ化
			widthScale = getFitScale(srcWidth, srcWidth, true);
			heightScale = getFitScale(srcHeight, srcHeight, true);
			break;

		// Scales each axis on its own to the view side rounded up to a power of 2, so the aspect
		// ratio can change; for example, a 600×400 source with a 300×200 view scales by 512/600
		// and 256/400.
		case SCALE_FIT_POWER_OF_2_TOP_MATCH:
			// 画像の横幅、高さで表示領域フルサイズ化
			widthScale = getFitScale(srcWidth, viewWidth, true);
			heightScale = getFitScale(srcHeight, viewHeight, true);
			break;

		default:
			break;
		}

		// postScale on a new identity matrix leaves the result as a pure scale, which is the form
		// getResizeBitmapWithMatrix reads back.
		matrix.postScale(widthScale, heightScale);

		Clog.d(CLASS_TAG, "Scale W = " + widthScale + ", H = " + heightScale);

		// Bitmapのリサイズ
		retBmp = getResizeBitmapWithMatrix(scaleType, srcBmp, viewWidth, viewHeight, matrix);

		return retBmp;
	}

	/**
	 * 行列指定でスケーリングBitmap取得
	 * @param srcBmp リサイズ前の画像
	 * @param viewWidth ビューの横幅
	 * @param viewHeight ビューの高さ
	 * @param matrix 縮小行列
	 * @return リサイズBitmap
	 */
	public static Bitmap getResizeBitmapWithMatrix(int scaleType, Bitmap srcBmp, int viewWidth, int viewHeight, Matrix matrix) {
		// 対象の画像を読み込む
		Bitmap retBmp = null;

		// Takes over srcBmp: unless it is the object returned, it is recycled, so callers must not
		// use it after this call.
		if(srcBmp == null) {
			return retBmp;
		}

		try {
			// 縮小前のサイズ
			int srcWidth = srcBmp.getWidth();
			int srcHeight = srcBmp.getHeight();

			float widthScale=1.0f;
			float heightScale=1.0f;

			// Only MSCALE_X and MSCALE_Y are read back, so this expects a scale-only matrix; a
			// null matrix leaves both at 1.0 and takes the copy path.
			if(matrix!=null) {
				// 縮小率を保管
				float[] scales = new float[9];
				matrix.getValues(scales);

				widthScale = scales[Matrix.MSCALE_X];
				heightScale = scales[Matrix.MSCALE_Y];
			}

			// 縮小後のサイズ
			int resizeWidth = srcWidth;
			// These start as the full source, so the TOP types and unknown types keep every pixel
			// and scale from the top-left corner.
			int resizeHeight = srcHeight;

			int offsetX = 0;
			int offsetY = 0;

			// スケールタイプ別のサイズ設定
			switch(scaleType) {
			// Center crop example: an 800x600 source with widthScale 0.5 for a 400x200 view keeps
			// round(200 / 0.5) = 400 source rows, starting at (600 - 400) / 2 = 100. The matrix
			// turns that region into 400x200. The halving is integer division done before
			// Math.round. A view taller than the scaled image keeps all source rows.
			case SCALE_FIT_WIDTH_CENTER:
				// 画像サイズとスケールから格納領域を決定
				resizeHeight = Math.min(Math.round(viewHeight / widthScale), srcHeight);

				if(srcHeight > resizeHeight) {
					// 高さセンタリング
					offsetY = Math.round((srcHeight - resizeHeight)/2);
				}
				break;

			case SCALE_FIT_WIDTH_TOP:
				break;

			// Example: a 1000×500 source with heightScale 0.4 and a 200×200 view keeps round(200 /
			// 0.4) = 500 source columns starting at (1000 − 500) / 2 = 250.
			case SCALE_FIT_HEIGHT_CENTER:
				// 画像サイズとスケールから格納領域を決定
				resizeWidth = Math.min(Math.round(viewWidth / heightScale), srcWidth);

				if(srcWidth > resizeWidth) {
					// 幅センタリング
					offsetX = Math.round((srcWidth - resizeWidth)/2);
				}
				break;

			case SCALE_FIT_HEIGHT_TOP:
				break;

			// Example: a 300×600 source with widthScale ≈ 0.853 for a 200×400 view keeps
			// min(round(400 / 0.853) = 469, 600) = 469 rows from offset (600 − 469) / 2 = 65,
			// which scales to about 256×400.
			case SCALE_FIT_POWER_OF_2_CENTER:
				// 横幅高さの短い方で処理
				if(srcWidth < srcHeight) {
					// 幅で処理
					// 画像サイズとスケールから格納領域を決定
					resizeHeight = Math.min(Math.round(viewHeight / widthScale), srcHeight);

					if(srcHeight > resizeHeight) {
						// 高さセンタリング
						offsetY = Math.round((srcHeight - resizeHeight)/2);
					}
				} else {
					// 高さで処理
					// 画像サイズとスケールから格納領域を決定
					resizeWidth = Math.min(Math.round(viewWidth / heightScale), srcWidth);

					if(srcWidth > resizeWidth) {
						// 幅センタリング
						offsetX = Math.round((srcWidth - resizeWidth)/2);
					}
				}
				break;

			case SCALE_FIT_POWER_OF_2_TOP:
				break;

			case SCALE_FIT_POWER_OF_2_TOP_MATCH:
				break;

			default:
				break;
			}

			Clog.d(CLASS_TAG, "Resize W = " + resizeWidth + ", H = " + resizeHeight);
			Clog.d(CLASS_TAG, "Offset X = " + offsetX + ", Y = " + offsetY);

			// Exact 1.0 on both axes means no scaling, so a mutable copy is made instead of
			// calling createBitmap.
			if((widthScale == 1.0f) && (heightScale == 1.0f)) {
				Bitmap.Config bmpConf;
				Clog.d(CLASS_TAG, "srcBmp hasAlpha = " + srcBmp.hasAlpha());
				//コピーしたい場合は新しいBitmapのフォーマットを設定する
				if(!srcBmp.hasAlpha()) {
					// Without alpha, RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
					bmpConf = Bitmap.Config.RGB_565;
				} else {
					bmpConf = Bitmap.Config.ARGB_8888;
				}

				//コピーをテクスチャ貼り付けに使う
				retBmp = srcBmp.copy(bmpConf,true);
				Clog.d(CLASS_TAG, "Copy Bmp W = " + retBmp.getWidth() + ", H = " + retBmp.getHeight());
			} else {
				//縮小した画像を作成する
				retBmp = Bitmap.createBitmap(srcBmp, offsetX, offsetY, resizeWidth, resizeHeight, matrix, true);
				Clog.d(CLASS_TAG, "Resize Bmp W = " + retBmp.getWidth() + ", H = " + retBmp.getHeight());
			}

			// オリジナルファイル解放
			if(srcBmp != retBmp) {
				// This check stops the bitmap being returned from being recycled when both
				// variables point to the same object.
				srcBmp.recycle();
			}
		} catch (Exception e) {
			Clog.e(CLASS_TAG, "error = " + e.getMessage());
			e.printStackTrace();
        }

		return retBmp;
	}

	/**
	 * プリセットリソースID取得
	 * @param presetID プリセットID
	 * @param partsID パーツID
	 * @return リソースID
	 */
	public static int getPresetDataResourceID(int presetID, int partsID) {
		// presetID is a drawable ID from tPreTextureID, and partsID (0 to 3) picks the column; an
		// unknown preset falls back to the red row.
		int resourceID = 0;

		int primaryKey = getPresetDataResourcePrimaryKey(presetID);

		resourceID = tPresetDataResourceID[primaryKey][partsID];

		return resourceID;
	}

	/**
	 * プリセットリソースIDの主キー取得
	 * @param presetID プリセットID
	 * @return 主キー
	 */
	private static int getPresetDataResourcePrimaryKey(int presetID) {
		// Compares with the stored resource IDs one after another; when none matches, the result
		// stays 0 (red).
		int primaryKey = 0;

		if(presetID == tPreTextureID[PRESET_DATA_KEY_RED]) {
			primaryKey = PRESET_DATA_KEY_RED;
		}
		if(presetID == tPreTextureID[PRESET_DATA_KEY_BLUE]) {
			primaryKey = PRESET_DATA_KEY_BLUE;
		}
		if(presetID == tPreTextureID[PRESET_DATA_KEY_GREEN]) {
			primaryKey = PRESET_DATA_KEY_GREEN;
		}
		if(presetID == tPreTextureID[PRESET_DATA_KEY_YELLOW]) {
			primaryKey = PRESET_DATA_KEY_YELLOW;
		}

		return primaryKey;
	}

	/**
	 * ダンサー用コンテンツ指定ID取得
	 * @param dancerID ダンサーID
	 * @return ダンサー用コンテンツ指定ID
	 */
	public static int getDancerItemID(int dancerID) {
		// Needs loaded settings. A dancer with any custom part image gets DANCER_ITEM_NON, and
		// otherwise its stored preset maps to item 1 to 4.
		int itemID;

		if( isDancerFilePath( dancerID ) == true )
		{
			// ファイルデータ更新あり
			itemID = DANCER_ITEM_NON;
		}else{
			// 更新なし
			int presetID;
			presetID = Common.getPresetTextureID( dancerID );
			itemID = getItemID( presetID );
		}

		return itemID;
	}

	/**
	 * ダンサー用の画像パスの指定があるかの確認
	 * @param dancerID ダンサーID
	 * @return 更新有無
	 */
	private static boolean isDancerFilePath(int dancerID) {
		boolean ret = false;
		String path;

		// Starts at 1, so only the body-front, head-back and body-back paths count; a head-front
		// path alone does not mark the dancer as custom.
		for(int iParts=1; iParts<PARTS_TYPE_MAX_NUM; iParts++){
			path = Common.getDancerFilePath( dancerID, iParts );

			// path is a string here only when settings are loaded, since each part is seeded with
			// "" and getDancerFilePath returns null otherwise.
			if( !path.isEmpty() ){
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * プリセットIDでのアイテムID取得
	 * @param presetID プリセットID
	 * @return アイテムID
	 */
	private static int getItemID(int presetID) {
		// Defaults to DANCER_ITEM_1, so a preset ID that matches none of the four maps to the red
		// item.
		int itemId = DANCER_ITEM_1;

		if( presetID == tPreTextureID[ PRESET_DATA_KEY_RED ] ) {
			itemId = DANCER_ITEM_1;
		}
		if( presetID == tPreTextureID[ PRESET_DATA_KEY_BLUE ] ) {
			itemId = DANCER_ITEM_2;
		}
		if( presetID == tPreTextureID[ PRESET_DATA_KEY_GREEN ] ) {
			itemId = DANCER_ITEM_3;
		}
		if( presetID == tPreTextureID[ PRESET_DATA_KEY_YELLOW ] ) {
			itemId = DANCER_ITEM_4;
		}

		return itemId;
	}
}
