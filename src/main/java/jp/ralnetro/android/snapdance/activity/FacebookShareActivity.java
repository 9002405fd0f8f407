/*
 * Shows a dialog-sized window with post text and an optional JPEG preview, both taken from the
 * launching intent's extras. It then uploads the screenshot video with that text as a Facebook
 * video. The login button toggles the session. While logged out, it opens the active session; the
 * login result comes back through onActivityResult, which hands it to the session, and then
 * through mStatusCallback, which relabels the buttons. While logged in, it clears the token and
 * closes the screen. The upload's completion is posted to the main thread through mHandler before
 * it touches any view. Every exit goes through finish, which hides the upload progress dialog.
 */
package jp.ralnetro.android.snapdance.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileNotFoundException;

import jp.ralnetro.android.snapdance.Clog;
import jp.ralnetro.android.snapdance.CommonDialog;
import jp.ralnetro.android.snapdance.R;
import jp.ralnetro.android.snapdance.dialog.ProgressBarDialogFragment;
import jp.ralnetro.android.snapdance.dialog.ProgressMsgDialogFragment;
import jp.ralnetro.android.snapdance.util.FileUtil;
import jp.ralnetro.android.snapdance.util.MxEngineUtil;

/**
 * Share dialog for posting the captured video with its text to Facebook, the twin of
 * TwitterShareActivity. The post button is enabled only while the session is open.
 */
public class FacebookShareActivity extends FragmentActivity {

    /**
     *  Debug tag name
     */
    private static final String TAG = FacebookShareActivity.class.getSimpleName();

    /**
     *  Bundle name for jpg file
     */
    private static final String SOURCE = "source";

    private MultiAutoCompleteTextView mPostTextView;
    private ImageView mPostImageView;
    private Button mLoginButton;
    private Button mCancelButton;
    private Button mPostButton;
    /**
     * The launching intent's extras: "message" holds the initial post text and SOURCE the preview
     * JPEG bytes. Both are read once, in initView.
     */
    private Bundle mParameters;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. It brings the upload callback back there.
     */
    private Handler mHandler = new Handler();

    /**
     * Runs on every session state change, including the open that follows a login. It enables
     * posting, and shows the logout label, only if the session is now open.
     */
    private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Clog.d(TAG, "state = " + state);
            setEnablePostButton(isLogin());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Clog.d(TAG, "Call");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);

        // A transparent window background makes only the layout's own frame visible, so the screen
        // looks like a dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mParameters = getIntent().getExtras();

        initView();
        setDialogFrameSize();

        Clog.d(TAG, "Video Post dialog display to the Facebook. Finished!");
        // Called only after the views are filled and the window is sized.
        ProgressBarDialogFragment.hideProgressDialog();
    }

    private void initView() {
        setContentViewResource();
        String initialNowPlayingMessage = mParameters.getString("message");

        mPostTextView.setText(initialNowPlayingMessage);

        byte[] jpegByteArray = mParameters.getByteArray(SOURCE);

        // Without JPEG bytes, the image view is set to GONE, so it takes no space in the layout.
        if (jpegByteArray != null) {
            Clog.d(TAG, "decode jpeg to Bitmap for display");
            Bitmap jpegAsBitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
            mPostImageView.setImageBitmap(jpegAsBitmap);
        } else {
            mPostImageView.setVisibility(View.GONE);
        }

        // Sets the starting state: with a session already open, the button reads logout and the
        // post button is enabled.
        setEnablePostButton(isLogin());

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ログイン中ならログアウトして閉じる
                if (isLogin() == false) {
                    // Passing true allows the login UI. The outcome reaches this screen through
                    // onActivityResult and then mStatusCallback.
                    Session.openActiveSession(FacebookShareActivity.this, true, mStatusCallback);
                } else {
                    // Logging out clears the stored token, so the next post needs a fresh login.
                    // Logging out also closes this screen.
                    Session.getActiveSession().closeAndClearTokenInformation();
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

                // Only the post button is disabled; the login button keeps its label while the
                // upload runs.
                setEnablePostButtonOnly(false);
                // 動画を投稿する
                post();
            }
        });
    }

    private void setContentViewResource() {
        mPostTextView = (MultiAutoCompleteTextView) findViewById(R.id.facebook_postText);
        mPostImageView = (ImageView) findViewById(R.id.facebook_postImage);
        mLoginButton = (Button) findViewById(R.id.facebook_loginButton);
        mPostButton = (Button) findViewById(R.id.facebook_postButton);
        mCancelButton = (Button) findViewById(R.id.facebook_cancelButton);
    }

    /**
     * Sizes the window from the display metrics: width is 95% of the screen width, height is 337
     * times scaledDensity, and y is shifted by -12 times scaledDensity. Example: a 1080-pixel-wide
     * screen with scaledDensity 3.0 gives a 1026 x 1011 window with y = -36.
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
        LinearLayout layout = (LinearLayout) getWindow().findViewById(R.id.facebook_frame);
        // A minimum width makes the frame layout at least as wide as the window set just above.
        layout.setMinimumWidth(frameWindowWidth);
    }

    /**
     * True only when an active session exists and is open; no session at all counts as logged out.
     */
    private boolean isLogin() {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    /**
     * One flag drives both buttons: enabled means logged in, so the login button then offers
     * logout.
     */
    private void setEnablePostButton(boolean enable) {
        mLoginButton.setText(enable ? R.string.logout : R.string.login);
        setEnablePostButtonOnly(enable);
    }

    /**
     * Changes only the post button, leaving the login label alone. A disabled button is drawn
     * gray.
     */
    private void setEnablePostButtonOnly(boolean enable) {
        mPostButton.setEnabled(enable);
        mPostButton.setTextColor(enable ? Color.parseColor("#c3d4f9") : Color.GRAY);
    }

    /**
     * Uploads only while the session is open; otherwise the call only logs.
     */
    private void post() {

        mPostButton.setEnabled(false);
        if (isLogin() == true) {
            Clog.d(TAG, "Facebook is valid");

            String message = mPostTextView.getText().toString();
            // The uploaded file is the screenshot video from FileUtil.
            File filePath = new File(FileUtil.getScreenShotVideoPath());

            try {
                // newUploadVideoRequest throws FileNotFoundException when the video file cannot be
                // opened. The catch below answers with an error toast and closes the screen.
                Request request = Request.newUploadVideoRequest(Session.getActiveSession(), filePath,
                        new Request.Callback() {
                    @Override
                    public void onCompleted(final Response response) {
                        // Posting through mHandler runs the toast, finish and button update on the
                        // main thread, whatever thread delivers the callback.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    Clog.e(TAG, "error = " + error.getErrorMessage());
                                    CommonDialog.dispToast(getApplicationContext(), R.string.sns_post_error, Toast.LENGTH_LONG);
                                }
                                // The screen closes after success or failure alike; a failure only
                                // adds the toast.
                                finish();
                                mPostButton.setEnabled(true);
                            }
                        });
                    }
                });
                // The typed text goes out as the request's "description" parameter.
                request.getParameters().putString("description", message);

                // Shown before executeAsync so it is up for the whole upload. The finish override
                // hides it.
                ProgressMsgDialogFragment.showProgressDialog(this);
                request.executeAsync();
            } catch (FileNotFoundException e) {
                Clog.e(TAG, "error = " + e.getMessage());
                CommonDialog.dispToast(getApplicationContext(), R.string.sns_post_error, Toast.LENGTH_LONG);
                finish();
            }
        } else {
            Clog.d(TAG, "Facebook is invalid");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Clog.d(TAG, "requestCode = " + requestCode);
        Session session = Session.getActiveSession();
        if (session != null) {
            // Hands the login activity's result to the session so that it can finish opening. With
            // no active session, the result is dropped.
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the MatrixEngineView's pause state in step with this screen's own lifecycle.
        MxEngineUtil.matrixEngineViewOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MxEngineUtil.matrixEngineViewOnPause();
    }

    @Override
    public void finish() {
        // Cancel, logout, the end of an upload and a missing file all come through here, so the
        // progress dialog is hidden on every way out.
        super.finish();
        ProgressMsgDialogFragment.hideProgressDialog();
    }
}
