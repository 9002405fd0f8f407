/*
 * Shows a dialog-styled screen that posts a message with an image to Twitter. onCreate reads the
 * launching intent's extras (the "message" text and the "source" JPEG bytes), fills the views,
 * sizes the window and enables posting only if TwitterUtil reports a login. When logged out, the
 * login button opens TwitterOAuthActivity with request code 121, and onActivityResult refreshes
 * the buttons when it returns; when logged in, it logs out and closes the screen. Posting uploads
 * the text with the screenshot GIF while ProgressMsgDialogFragment is shown, then finishes on the
 * activity's thread once TwitterUtil reports back, and finish always hides that dialog.
 */
package jp.ralnetro.android.snapdance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Normalizer;

import jp.ralnetro.android.snapdance.Clog;
import jp.ralnetro.android.snapdance.CommonDialog;
import jp.ralnetro.android.snapdance.R;
import jp.ralnetro.android.snapdance.dialog.ProgressBarDialogFragment;
import jp.ralnetro.android.snapdance.dialog.ProgressMsgDialogFragment;
import jp.ralnetro.android.snapdance.sns.Extractor;
import jp.ralnetro.android.snapdance.sns.TwitterUtil;
import jp.ralnetro.android.snapdance.util.FileUtil;
import jp.ralnetro.android.snapdance.util.MxEngineUtil;

import twitter4j.TwitterException;

public class TwitterShareActivity extends FragmentActivity implements TextView.OnEditorActionListener {

    /**
     *  Debug tag name
     */
    private static final String TAG = TwitterShareActivity.class.getSimpleName();

    /**
     * RequestCode for Twitter
     */
    public static final int TwitterRequestCode = 2002;

    /**
     *  Bundle name for jpg file
     */
    private static final String SOURCE = "source";

    /**
     * MAX Tweet number
     */
    public final static int MAX_TWEET_LENGTH = 140;

    private MultiAutoCompleteTextView mPostTextView;
    private ImageView mPostImageView;
    private Button mLoginButton;
    private Button mCancelButton;
    private Button mPostButton;
    private Bundle mParameters;

    private TwitterUtil mTwitter;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper; tweet()
     * uses it to bring TwitterUtil's result back to that thread.
     */
    private Handler mHandler = new Handler();

    protected int shortUrlLength = 22;
    protected int shortUrlLengthHttps = 23;
    /**
     * Finds URL entities with their start and end offsets in the text passed to getTweetLength.
     */
    private Extractor extractor = new Extractor();

    /**
     * Static so the static startOAuthRequest can reach the current instance. It is set in
     * onCreate and cleared in onDestroy, so startOAuthRequest must run while an instance exists.
     */
    private static Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Clog.d(TAG, "Call");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter);

        // A transparent window background leaves only the layout's frame visible, so the activity
        // looks like a floating dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mActivity = this;
        mTwitter = new TwitterUtil(this);
        // initView reads this bundle without a null check, so the launching intent must carry
        // extras.
        mParameters = getIntent().getExtras();

        initView();
        setDialogFrameSize();

        Clog.d(TAG, "Video Post dialog display to the Twitter. Finished!");
        // Dismisses a ProgressBarDialogFragment if one is recorded, and does nothing otherwise.
        ProgressBarDialogFragment.hideProgressDialog();
    }

    private void initView() {
        setContentViewResource();
        String initialNowPlayingMessage = mParameters.getString("message");

        mPostTextView.setText(initialNowPlayingMessage);
        mPostTextView.setOnEditorActionListener(this);

        // The JPEG bytes are decoded only for the preview; when the extra is absent, the image
        // view is hidden.
        byte[] jpegByteArray = mParameters.getByteArray(SOURCE);

        if (jpegByteArray != null) {
            Clog.d(TAG, "decode jpeg to Bitmap for display");
            Bitmap jpegAsBitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
            mPostImageView.setImageBitmap(jpegAsBitmap);
        } else {
            mPostImageView.setVisibility(View.GONE);
        }

        // The post button is usable only for an account that is already logged in, and the login
        // button's label follows the same state.
        boolean isLogin = mTwitter.isLogin();
        setEnablePostButton(isLogin);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between starting OAuth and logging out; logging out also closes the
                // screen rather than leaving it open without an account.
                if (mTwitter.isLogin() == false) {
                    startOAuthRequest();
                }else {
                    mTwitter.Logout();
                    setEnablePostButton(false);
                    finish();
                }
            }
        });

        // Cancelボタンが押されたときの処理
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Clog.d(TAG, "Cancelled.");
                finish();
            }
        });

        // Sendボタンが押されたときの処理
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Clog.d(TAG, "Upload request");

                // Only the post button is greyed out, so the login label stays as it is, and a
                // second tap can't start another upload.
                setEnablePostButtonOnly(false);
                // ツイートする
                tweet();
            }
        });
    }

    private void setContentViewResource() {
        mPostTextView = (MultiAutoCompleteTextView) findViewById(R.id.twitter_postText);
        mPostImageView = (ImageView) findViewById(R.id.twitter_postImage);
        mLoginButton = (Button) findViewById(R.id.twitter_loginButton);
        mPostButton = (Button) findViewById(R.id.twitter_postButton);
        mCancelButton = (Button) findViewById(R.id.twitter_cancelButton);
    }

    /**
     * Sizes the window from the display's scaledDensity. For example, with scaledDensity 3.0 on a
     * screen 1080 px wide, the window is shifted up by 36 px and sized 1026 px wide (95%) by 1011
     * px high (337 × 3).
     */
    private void setDialogFrameSize() {
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        float fontScale = dm.scaledDensity;


        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.y = (int) (-12 * fontScale);
        getWindow().setAttributes(wmlp);

        int frameWindowHeight = (int) (337 * fontScale);
        int frameWindowWidth = (int) (dm.widthPixels * 0.95f);

        getWindow().setLayout(frameWindowWidth, frameWindowHeight);
        LinearLayout layout = (LinearLayout) getWindow().findViewById(R.id.twitter_frame);
        // A minimum width on the frame makes the content span the full window width set above.
        layout.setMinimumWidth(frameWindowWidth);
    }

    /**
     * Changes both the login button's label and the post button, unlike setEnablePostButtonOnly,
     * which changes only the post button.
     */
    private void setEnablePostButton(boolean enable) {
        mLoginButton.setText(enable ? R.string.logout : R.string.login);
        mPostButton.setEnabled(enable);
        mPostButton.setTextColor(enable ? Color.parseColor("#68c2e5") : Color.GRAY);
    }

    private void setEnablePostButtonOnly(boolean enable) {
        mPostButton.setEnabled(enable);
        mPostButton.setTextColor(enable ? Color.parseColor("#68c2e5") : Color.GRAY);
    }

    private void tweet() {

        // When not logged in, only a log line is written below, and the post button stays
        // disabled.
        mPostButton.setEnabled(false);
        if (mTwitter.isLogin() == true) {
            Clog.d(TAG, "Twitter is valid");

            String message = mPostTextView.getText().toString();
            // The upload takes the screenshot GIF from FileUtil's path, not the JPEG bytes shown
            // in the preview.
            String path = FileUtil.getScreenShotGifPath();
            File filePath = new File(path);

            ProgressMsgDialogFragment.showProgressDialog(this);
            mTwitter.updateStatus(message, filePath, new TwitterUtil.TwitterUpdateListener() {
                @Override
                public void onUpdateStatus(final int status, final TwitterException error) {
                    // Posting through mHandler runs the result handling, including finish and the
                    // view update, on the activity's thread, whichever thread TwitterUtil calls
                    // back on.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Status 0 means success. The activity finishes either way, and a
                            // failure is logged and told to the user.
                            if (status == 0) {
                                finish();
                            } else {
                                String errmsg = R.string.sns_post_error + " (" + error.getErrorMessage() + ")";
                                Clog.e(TAG, errmsg);
                                CommonDialog.dispToast(getApplicationContext(), R.string.sns_post_error, Toast.LENGTH_LONG);
                                finish();
                            }
                            mPostButton.setEnabled(true);
                        }
                    });
                }
            });
        } else {
            Clog.d(TAG, "Twitter is invalid");
        }
    }

    public int getTweetLength(String text) {

        // 構成文字数を正規化する
        String NormalizeText = Normalizer.normalize(text, Normalizer.Form.NFC);
        // Unicodeの1文字を実際文字数を所得する
        int textWeightedLength = NormalizeText.codePointCount(0, NormalizeText.length());

        for(Extractor.Entity urlEntity: extractor.extractURLsWithIndices(NormalizeText)) {
            // 元の文字数を減算
            textWeightedLength += urlEntity.start - urlEntity.end;
            // 短縮URL分加算
            textWeightedLength += (urlEntity.value.toLowerCase().startsWith("https://") ? shortUrlLengthHttps : shortUrlLength);
        }

        return textWeightedLength;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Clog.d(TAG, "requestCode = " + requestCode);
        Clog.d(TAG, "resultCode  = " + (resultCode == RESULT_OK ? "OK" : "NG"));

        switch (requestCode) {
        // 121 is the request code that startOAuthRequest uses; the buttons are refreshed from the
        // login state whatever the result code is.
        case 121:
            boolean isLogin = mTwitter.isLogin();
            setEnablePostButton(isLogin);
            break;

        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MxEngineUtil.matrixEngineViewOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MxEngineUtil.matrixEngineViewOnPause();
    }

    @Override
    public void onDestroy() {
        // The field is cleared only if it still points at this instance, so a newer instance that
        // was created before this one is destroyed keeps its reference.
        if (mActivity == this) {
            mActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Request OAuth
     */
    public static void startOAuthRequest() {

        // mActivity must be non-null here, so this works only between an instance's onCreate and
        // onDestroy.
        Context context = mActivity.getApplicationContext();
        Intent intent = new Intent(context, TwitterOAuthActivity.class);
        String url = "snapdancetwauth3";
        url += "://callback";
        intent.putExtra("callbackurl", url);
        // The result arrives in onActivityResult of the current instance under code 121.
        mActivity.startActivityForResult(intent, 121);
    }

    /**
     * Returning false leaves every editor action to the text view's default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Every exit (cancel, logout or the end of a post) goes through here, so the upload progress
     * dialog is dismissed with the screen.
     */
    @Override
    public void finish() {
        super.finish();
        ProgressMsgDialogFragment.hideProgressDialog();
    }
}
