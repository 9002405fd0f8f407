/*
 * Wraps android.util.Log so that every message carries the caller's line number and method name,
 * is written to logcat, and can also be appended to a UTF-8 text file under the public Pictures
 * directory. The d, i and v methods and sql and trace do nothing unless Common.isDebuggable() is
 * true, while w and e always reach logcat. Every level funnels into putLogFile, which writes to
 * the file only when the app is debuggable, external storage is mounted and mFileOutput is true.
 * getDebugInfo and getDebugInfoSql find the caller by a fixed stack depth, so the nesting of calls
 * between the caller and those helpers must stay as it is.
 */
package jp.ralnetro.android.snapdance;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

//##########################################################################################
//Class Name	:Clog
//Overview		:カスタムログクラス
//Use			:Log出力の一括管理を行う。通常ログ以外に以下のログ出力を実装している。
//		　　　　 1. デバッグ時のみのログ出力
//		　　　　 2. リリース時にも出力するログ出力
//		　　　　 3. メソッドの呼び出し関係を出力するログ
//##########################################################################################
public class Clog {
	/**
	 * These tags name the logcat source for sql and trace output, while each level prefix marks
	 * the severity inside the text.
	 */
	private static final String CUSTOM_TAG = "CustomLogClass";
	private static final String SQL_TAG = "SQL";
	private static final String TRACE_TAG = "TRACT";
	private static final String LOG_LV_INFO  = "<Info>\t";
	private static final String LOG_LV_DBG	 = "<Debug>\t";
	private static final String LOG_LV_WARN  = "<Warn>\t";
	private static final String LOG_LV_ERR	 = "<Error>\t";
	private static final String LOG_LV_VER	 = "<Verbose>";
	
	/**
	 * File output is switched by this flag alone; it starts false, so by default putLogFile and
	 * clearLogFile return without touching storage.
	 */
	private static boolean mFileOutput = false;
	/**
	 * Resolved once when the class is initialised, so the path is fixed before any log call and
	 * ends in a SnapDance folder inside the shared Pictures directory.
	 */
	public static final String LOG_DIR = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
			+ File.separator + "SnapDance";
	public static final String LOG_FILE = LOG_DIR + File.separator + "snapdance_log.txt";
	
	
	/**
	 * Empties an existing log file and leaves one marker line in it; when the file does not exist
	 * nothing is created. Unlike putLogFile, this path does not check isDebuggable or the storage
	 * state.
	 */
	public static void clearLogFile() {
		if (mFileOutput) {
			File fileObj = new File(LOG_FILE);
			if (fileObj.exists()) {
				FileOutputStream fstream;
				try {
					// Opening with append set to false truncates the file, so the marker written
					// next becomes its only line.
					fstream = new FileOutputStream(LOG_FILE, false);
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(fstream, "UTF-8"));
					writer.append(Common.getCalendarStr() + "\t"
							+ LOG_LV_INFO + "\t" + CUSTOM_TAG + "\t: "
							+ "<< clearLogFile >>" + "\n");
					writer.close();
					Log.i(CUSTOM_TAG, "<< clearLogFile >>");
				} catch (UnsupportedEncodingException e) {
					Log.e(CUSTOM_TAG, e.getMessage());
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					Log.e(CUSTOM_TAG, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(CUSTOM_TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends one line to LOG_FILE; strMsg is a level prefix such as LOG_LV_DBG and strLog is the
	 * tag and message already joined by the caller.
	 */
	@SuppressWarnings("resource")
	private static void putLogFile(String strMsg, String strLog) {
		if (Common.isDebuggable()) {
			// 外部ストレージがマウントされていない場合はファイル出力できないため処理を抜ける
			String directoryPolicy = Environment
					.getExternalStorageState();
			
			// Writing to an unmounted external volume would fail, so the line is silently dropped
			// instead.
			if (!Environment.MEDIA_MOUNTED.equals(directoryPolicy)) {
				return;
			}	
			if (mFileOutput) {	
				FileOutputStream fstream = null;

				try {
					try {
						// ログファイル用ディレクトリ生成 (生成済みの場合は無処理)
						createLogOutputDir(LOG_DIR);
					} catch (IOException e1) {
						// When the directory cannot be made, or a non-directory file occupies its
						// path, the line is dropped with only a stack trace printed and nothing
						// sent to logcat.
						e1.printStackTrace();
						return;
					}

					// ログファイル出力
					fstream = new FileOutputStream(LOG_FILE, true);
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(fstream, "UTF-8"));

					// A debug line comes out as timestamp, tab, "<Debug>", tab, tag, tab, ": " and
					// then the message from getDebugInfo, because the level prefix ends in its own
					// tab before this separator.
					writer.append(Common.getCalendarStr() + "\t" + strMsg
							+ "\t" + strLog + "\n");
					writer.close();
					fstream.close();
				} catch (UnsupportedEncodingException e) {
					Log.e(CUSTOM_TAG, e.getMessage());
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					Log.e(CUSTOM_TAG, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(CUSTOM_TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true only when this call created the directory and false when a directory already
	 * stood there. It throws IOException when mkdirs fails or when the path exists as an ordinary
	 * file.
	 */
	public static boolean createLogOutputDir(String path) throws IOException {
		boolean isDirCreated = false;

		File mediaStorageDir = new File(path);

		// ログファイル用ディレクトリが存在しない場合に生成
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				throw new IOException("File.mkdirs() failed.");
			} else {
				// 新規作成時のみtrueを返す
				isDirCreated = true;
			}
		} else if (!mediaStorageDir.isDirectory()) {
			throw new IOException("Cannot create path. "
					+ mediaStorageDir.toString()
					+ " already exists and is not a directory.");
		}

		return isDirCreated;
	}

	//##########################################################################################
	//Func Name	:Clog#d
	//Return	:void
	//Args		:Log出力を行うクラス名(TAG),Log出力情報
	//Overview	:デバッグ時ログ用メソッド
	//Use		:デバッグ状態でのみログを出力する。内部でLogクラスを利用する
	//Caution	:他クラスではパラメータとして自身のクラス名を指定すること(デバッグログ解析に影響がある)
	//		　　：ログ格納パターンの種類が多いので多種類のメソッドを用意。
	//##########################################################################################
	public static void d(String classTag, String logMsg) {
		// Nothing is formatted or written in a non-debuggable build, so the message cost is paid
		// only while debugging.
		if (Common.isDebuggable()) {
			String debugMsg = getDebugInfo() + " : " + logMsg;
			Log.d(classTag, debugMsg);
			putLogFile(LOG_LV_DBG, classTag + "\t: " + debugMsg);
		}
	}

	/**
	 * A call with no extra arguments resolves to the two-argument overload, so a '%' in that
	 * message is printed as it is rather than treated as a format specifier.
	 */
	public static void d(String classTag, String logMsg, Object... args) {
		if (Common.isDebuggable()) {
			String debugMsg = getDebugInfo() + " : "
					+ String.format(Common.getLocale(), logMsg, args);
			Log.d(classTag, debugMsg);
			putLogFile(LOG_LV_DBG, classTag + "\t: " + debugMsg);
		}
	}

	/**
	 * The throwable reaches logcat with its stack trace, but the file line holds only the message
	 * text.
	 */
	public static void d(String classTag, Throwable t, String logMsg) {
		if (Common.isDebuggable()) {
			String debugMsg = getDebugInfo() + " : " + logMsg;
			Log.d(classTag, debugMsg, t);
			putLogFile(LOG_LV_DBG, classTag + "\t: " + debugMsg);
		}
	}

	/**
	 * Formatting uses Common.getLocale() and runs before the caller prefix is added, so the prefix
	 * is never read as a format string.
	 */
	public static void d(String classTag, Throwable t, String logMsg,
			Object... args) {
		if (Common.isDebuggable()) {
			logMsg = getDebugInfo() + " : "
					+ String.format(Common.getLocale(), logMsg, args);
			Log.d(classTag, logMsg, t);
			putLogFile(LOG_LV_DBG, classTag + "\t: " + logMsg);
		}
	}

	//##########################################################################################
	//Func Name	:Clog#i
	//Return	:void
	//Args		:Log出力を行うクラス名(TAG),Log出力情報
	//Overview	:情報ログ用メソッド
	//Use		:デバッグ状態でのみinfoレベルのログを出力する。(内部でLogクラスを利用している)
	//Caution	:他クラスではパラメータとして自身のクラス名を指定すること(デバッグログ解析に影響がある)
	//		　　：ログ格納パターンの種類が多いので多種類のメソッドを用意。
	//##########################################################################################
	public static void i(String classTag, String logMsg) {
		if (Common.isDebuggable()) {
			String dispMsg = getDebugInfo() + " : " + logMsg;
			Log.i(classTag, dispMsg);
			putLogFile(LOG_LV_INFO, classTag + "\t: " + dispMsg);
		}
	}

	/**
	 * Formats first and prepends the caller info second, giving the same result as the combined
	 * expression in the matching d and v overloads.
	 */
	public static void i(String classTag, String logMsg, Object... args) {
		if (Common.isDebuggable()) {
			String dispMsg = String.format(Common.getLocale(), logMsg, args);
			dispMsg = getDebugInfo() + " : " + dispMsg;
			Log.i(classTag, dispMsg);
			putLogFile(LOG_LV_INFO, classTag + "\t: " + dispMsg);
		}
	}

	public static void i(String classTag, Throwable t, String logMsg) {
		if (Common.isDebuggable()) {
			String dispMsg = getDebugInfo() + " : " + logMsg;
			Log.i(classTag, dispMsg, t);
			putLogFile(LOG_LV_INFO, classTag + "\t: " + dispMsg);
		}
	}

	public static void i(String classTag, Throwable t, String logMsg,
			Object... args) {
		if (Common.isDebuggable()) {
			logMsg = String.format(Common.getLocale(), logMsg, args);
			logMsg = getDebugInfo() + " : " + logMsg;
			Log.i(classTag, logMsg, t);
			putLogFile(LOG_LV_INFO, classTag + "\t: " + logMsg);
		}
	}

	//##########################################################################################
	//Func Name	:Clog#v
	//Return	:void
	//Args		:Log出力を行うクラス名(TAG),Log出力情報
	//Overview	:デバッグ時ログ用メソッド(冗長表現)
	//Use		:デバッグ状態でのみverboseレベルのログを出力する
	//Caution	:多種類のメソッドを用意。使い方はdと同じ
	//##########################################################################################
	public static void v(String classTag, String logMsg) {
		if (Common.isDebuggable()) {
			String dispMsg = getDebugInfo() + " : " + logMsg;
			Log.v(classTag, dispMsg);
			putLogFile(LOG_LV_VER, classTag + "\t: " + dispMsg);
		}
	}

	public static void v(String classTag, String logMsg, Object... args) {
		if (Common.isDebuggable()) {
			String dispMsg = getDebugInfo() + " : "
					+ String.format(Common.getLocale(), logMsg, args);
			Log.v(classTag, dispMsg);
			putLogFile(LOG_LV_VER, classTag + "\t: " + dispMsg);
		}
	}

	public static void v(String classTag, Throwable t, String logMsg) {
		if (Common.isDebuggable()) {
			String dispMsg = getDebugInfo() + " : " + logMsg;
			Log.v(classTag, dispMsg, t);
			putLogFile(LOG_LV_VER, classTag + "\t: " + dispMsg);
		}
	}

	public static void v(String classTag, Throwable t, String logMsg,
			Object... args) {
		if (Common.isDebuggable()) {
			String dispMsg = getDebugInfo() + " : "
					+ String.format(Common.getLocale(), logMsg, args);
			Log.v(classTag, dispMsg, t);
			putLogFile(LOG_LV_VER, classTag + "\t: " + dispMsg);
		}
	}

	//##########################################################################################
	//Func Name	:Clog#w
	//Return	:void
	//Args		:Log出力を行うクラス名(TAG),Log出力情報
	//Overview	:警告ログ用メソッド
	//Use		:デバッグ状態に寄らず、warnレベルのログを出力する
	//Caution	:多種類のメソッドを用意。使い方はiと同じ
	//##########################################################################################
	public static void w(String classTag, String logMsg) {
		// No debuggable check here, so warnings reach logcat in every build, but putLogFile still
		// limits the file copy to debuggable builds. A single "!" is appended to mark the warning
		// level.
		String dispMsg = getDebugInfo() + " : " + logMsg + "!";
		Log.w(classTag, dispMsg);
		putLogFile(LOG_LV_WARN, classTag + "\t: " + dispMsg);
	}

	public static void w(String classTag, String logMsg, Object... args) {
		String dispMsg = String.format(Common.getLocale(), logMsg, args);
		dispMsg = getDebugInfo() + " : " + dispMsg + "!";
		Log.w(classTag, dispMsg);
		putLogFile(LOG_LV_WARN, classTag + "\t: " + dispMsg);
	}

	public static void w(String classTag, Throwable t, String logMsg) {
		String dispMsg = getDebugInfo() + " : " + logMsg + "!";
		Log.w(classTag, dispMsg, t);
		putLogFile(LOG_LV_WARN, classTag + "\t: " + dispMsg);
	}

	public static void w(String classTag, Throwable t, String logMsg,
			Object... args) {
		logMsg = String.format(Common.getLocale(), logMsg, args);
		logMsg = getDebugInfo() + " : " + logMsg + "!";
		Log.w(classTag, logMsg, t);
		putLogFile(LOG_LV_WARN, classTag + "\t: " + logMsg);
	}

	//##########################################################################################
	//Func Name	:Clog#e
	//Return	:void
	//Args		:Log出力を行うクラス名(TAG),Log出力情報
	//Overview	:エラーログ用メソッド
	//Use		:デバッグ状態に寄らず、errorレベルのログを出力する
	//Caution	:多種類のメソッドを用意。使い方はiと同じ
	//##########################################################################################
	public static void e(String classTag, String logMsg) {
		// Errors are marked with "!!!" and, like warnings, always reach logcat whatever the build
		// type.
		String dispMsg = getDebugInfo() + " : " + logMsg + "!!!";
		Log.e(classTag, dispMsg);
		putLogFile(LOG_LV_ERR, classTag + "\t: " + dispMsg);
	}

	public static void e(String classTag, String logMsg, Object... args) {
		String dispMsg = String.format(Common.getLocale(), logMsg, args);
		dispMsg = getDebugInfo() + " : " + dispMsg + "!!!";
		Log.e(classTag, dispMsg);
		putLogFile(LOG_LV_ERR, classTag + "\t: " + dispMsg);
	}

	public static void e(String classTag, Throwable t, String logMsg) {
		String dispMsg = getDebugInfo() + " : " + logMsg + "!!!";
		Log.e(classTag, dispMsg, t);
		putLogFile(LOG_LV_ERR, classTag + "\t: " + dispMsg);
	}

	public static void e(String classTag, Throwable t, String logMsg,
			Object... args) {
		logMsg = String.format(Common.getLocale(), logMsg, args);
		logMsg = getDebugInfo() + " : " + logMsg + "!!!";
		Log.e(classTag, logMsg, t);
		putLogFile(LOG_LV_ERR, classTag + "\t: " + logMsg);
	}

	//##########################################################################################
	//Func Name	:Clog#getDebugInfo
	//Return	:String
	//Args		:void
	//Overview	:デバッグ時にログに付加する情報を返す
	//Use		:行番号、呼び出し元メソッドをログに付加情報として加える
	//Caution	:ログ出力メソッドによっては関数呼び出し階層が違うため、参照する階層を変更している
	//##########################################################################################
	private static String getDebugInfo() {
		// Builds the caller prefix from stack index 4, which must be the frame that called the
		// public log method. Adding a helper between that method and this one would shift the
		// index and report the wrong caller.
		String traceLog = "";

		// 通常のログ出力では4階層上、SQLログ出力では5階層上が呼び出し元となる
		try {
			traceLog += "L:"
					+ String.format(
							Common.getLocale(),
							"%3d",
							Thread.currentThread().getStackTrace()[4]
									.getLineNumber()) + " ";
			traceLog += Thread.currentThread().getStackTrace()[4].getMethodName();
		} catch (Exception e) {
			// If the stack is too shallow, the exception is swallowed and an empty prefix is
			// returned so that logging never interrupts the caller.
			Log.e(CUSTOM_TAG,
					"Failed to get a line number or method name!!!");
		}

		return traceLog;
	}
	
	/**
	 * Writes two debug lines under SQL_TAG. The first is the caller prefix from getDebugInfo
	 * alone; the second pairs the prefix from getDebugInfoSql with the SQL text.
	 */
	public static void sql(String sql) {
		if (Common.isDebuggable()) {
			String debugMsg = getDebugInfo();
			Log.d(SQL_TAG, debugMsg);
			putLogFile(LOG_LV_DBG, SQL_TAG + "\t: " + debugMsg);
			// Because getDebugInfoSql is called from this method just as getDebugInfo is, its
			// index 5 names the frame one level above the method that called sql.
			debugMsg = getDebugInfoSql() + " : " + sql;
			Log.d(SQL_TAG, debugMsg);
			putLogFile(LOG_LV_DBG, SQL_TAG + "\t: " + debugMsg);
		}
	}
	
	/**
	 * Same as getDebugInfo but reads stack index 5, one frame further from this class.
	 */
	private static String getDebugInfoSql() {
		String traceLog = "";

		// SQLログ出力では呼び出し元が5階層上となる
		try {
			traceLog += "L:"
					+ String.format(
							Common.getLocale(),
							"%3d",
							Thread.currentThread().getStackTrace()[5]
									.getLineNumber()) + " ";
			traceLog += Thread.currentThread().getStackTrace()[5].getMethodName();
		} catch (Exception e) {
			// Unlike getDebugInfo, the failure text itself becomes the returned prefix and is also
			// written to the file.
			traceLog = "Failed to get a line number or method name!!!";
			Log.e(SQL_TAG, traceLog);
			putLogFile(LOG_LV_DBG, SQL_TAG + "\t: " + traceLog);
		}

		return traceLog;
	}

	/**
	 * Logs the current call stack one frame per line, innermost first. The entry for trace itself
	 * is sts[0] and is skipped by comparing each element with it.
	 */
	public static void trace() {
		if (Common.isDebuggable()) {
			try {
				final Throwable t = new Throwable();
				final StackTraceElement[] sts = t.getStackTrace();

				// Frames come out innermost first, one logcat and file line each, formatted as
				// class#method(line), for example Foo#bar(12).
				for (final StackTraceElement ste : sts) {
					// 本メソッド自身は除く
					if (!sts[0].equals(ste)) {
						String strTrace = ste.getClassName() + "#"
								+ ste.getMethodName() + "(" + ste.getLineNumber()
								+ ")";
						Log.d(TRACE_TAG, strTrace);
						putLogFile(LOG_LV_DBG, TRACE_TAG + "\t: " + strTrace);

					}
				}
			} catch (Throwable ex) {
				// Any failure while walking or writing the stack is reported as a warning so the
				// calling code keeps running.
				w(TRACE_TAG,
						"Log output error! (No effect on processing)");
			}
		}
	}
}
