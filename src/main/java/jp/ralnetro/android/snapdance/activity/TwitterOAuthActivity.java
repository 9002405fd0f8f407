/*
 * Runs the two-step Twitter OAuth login on a single TwitterUtil. onCreate starts Login with the
 * callback URL and a listener. The browser's return arrives in onNewIntent, whose verifier is
 * traded in through the same instance. The listener reports the final result from a twitter4j
 * thread and is moved to the UI thread before it sets the result and finishes. A denied
 * authorization skips the listener and cancels directly.
 */
package jp.ralnetro.android.snapdance.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.ralnetro.android.snapdance.Clog;
import jp.ralnetro.android.snapdance.sns.TwitterUtil;

import twitter4j.TwitterException;

/**
 * Twitter login. The authorization page opens in the browser, which comes back to the callback
 * Uri of the extra "callbackurl"; its verifier is exchanged for the access token. Ends with
 * RESULT_OK once the token is saved, RESULT_CANCELED otherwise.
 */
public class TwitterOAuthActivity extends Activity {

    private static final String TAG = TwitterOAuthActivity.class.getSimpleName();

    /**
     * Keeps the request token between the two steps, so one instance serves both.
     */
    private TwitterUtil mTwitter;
    private String mCallbackURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Clog.d(TAG, "Call");
        super.onCreate(savedInstanceState);

        // May be null; onNewIntent then ignores every callback.
        mCallbackURL = getIntent().getStringExtra("callbackurl");
        mTwitter = new TwitterUtil(this);
        mTwitter.Login(new TwitterUtil.TwitterLoginListener() {
            @Override
            public void onLogin(final int result, final TwitterException e) {
                // twitter4jのスレッドから呼ばれる
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Clog.d(TAG, "result = " + result);
                        if (e != null) {
                            Clog.e(TAG, "error = " + e.getErrorMessage());
                        }
                        // A result of 0 is success. Any other value cancels, whether or not an
                        // exception came with it.
                        setResult(result == 0 ? RESULT_OK : RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }, mCallbackURL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // ブラウザからのコールバック
        Uri uri = intent.getData();
        // Only data that starts with the callback URL is taken as the login return. Any other
        // intent is dropped without setting a result.
        if (uri == null || mCallbackURL == null || !uri.toString().startsWith(mCallbackURL)) {
            return;
        }

        String verifier = uri.getQueryParameter("oauth_verifier");
        Clog.d(TAG, "oauth_verifier = " + verifier);
        if (verifier == null) {
            // 認証を拒否された
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // The outcome arrives later through the listener given to Login in onCreate, which
            // sets the result and finishes.
            mTwitter.getOAuthAccessTokenAsync(verifier);
        }
    }
}
