/*
 * Wraps a twitter4j AsyncTwitter client for OAuth login, logout and status posts with an optional
 * photo or file, keeping the access token in the private TwitterAccountSetting preferences. Login
 * asks asynchronously for a request token, and the shared listener stores it and opens its
 * authorization URL. The verifier from the callback is then passed to one of the access-token
 * methods on the same instance, which saves the token. isLogin loads a saved token back into the
 * client. Async results reach the login or update callback with 0 for success and -1 for failure.
 */
package jp.ralnetro.android.snapdance.sns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import jp.ralnetro.android.snapdance.Clog;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterListener;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterUtil {
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	public static final String PREFERENCE_NAME = "TwitterAccountSetting";

	public static final String CALLBACK = "snapdancetwauth://callback";
	
	private static String mConsumerKey;
	private static String mConsumerKeySecret;

	final AsyncTwitterFactory mFactory = new AsyncTwitterFactory();
	final AsyncTwitter mTwitter = mFactory.getInstance();

	private RequestToken mRequestToken;
	private static TwitterUtil sTwitterUtil = null;
	private Context mContext;

	private TwitterUpdateListener mUpdateListener;
	private TwitterLoginListener mLoginListener;
	
	/**
	 * Later calls return the first instance and ignore their context argument, so that instance
	 * keeps the first context passed in.
	 */
	public static TwitterUtil getInstance(Context context) {
		if (sTwitterUtil != null) {
			return sTwitterUtil;
		}
		else {
			sTwitterUtil = new TwitterUtil(context);
			return sTwitterUtil;
		}
	}

	public TwitterUtil(Context context) {
		mContext = context;
		
		// Twitter Developerのサービスで登録したConsumer Key
		mConsumerKey = TwitterUtil.TWITTER_CONSUMER_KEY;
		// Twitter Developerのサービスで登録したConsumer Key Secret
		mConsumerKeySecret = TwitterUtil.TWITTER_CONSUMER_SECRET;
		
		// Field initializers run before the constructor body, so listener, declared further down,
		// is already set here.
		mTwitter.addListener(listener);
		try {
			mTwitter.setOAuthConsumer(mConsumerKey, mConsumerKeySecret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ログインチェック
	 * @return　true or false
	 */
	public boolean isLogin() {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String token = sp.getString("oauth_token", "");
		String tokenSecret = sp.getString("oauth_token_secret", "");
		// Both values must be non-empty, and Logout writes empty strings, so after it this returns
		// false. On true the saved pair is also set on mTwitter; this is the only place in this
		// class that hands a saved token to the client.
		if (token.length()!= 0 && tokenSecret.length()!= 0) {
			AccessToken at = new AccessToken(token, tokenSecret);
			mTwitter.setOAuthAccessToken(at);
			return true;
		}
		else return false;
	}

	/**
	 * Loging
	 * @param listener
	 * @param callBack
	 */
	public void Login(TwitterLoginListener listener, String callBack) {
		mLoginListener = listener;
		// The old access token is cleared first. The request token arrives in
		// gotOAuthRequestToken, which must have run before either access-token method can use
		// mRequestToken.
		mTwitter.setOAuthAccessToken(null);
		mTwitter.getOAuthRequestTokenAsync(callBack != null ? callBack : CALLBACK);
	}

	/**
	 * Logout
	 */
	public void Logout() {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("oauth_token", "");
		editor.putString("oauth_token_secret", "");
		editor.putBoolean("status", false);
		editor.commit();
		mTwitter.setOAuthAccessToken(null);
        mTwitter.shutdown();
	}


	/**
	 * Status更新ポスト（画像アップロード）
	 * @param msg
	 * @param images
	 * @param lisnter
	 */
	public void updateStatus(String msg, InputStream images, TwitterUpdateListener lisnter) {
		// Only one update listener is held, so a later call replaces the listener for any post
		// still in flight.
		mUpdateListener = lisnter;

		StatusUpdate status = new StatusUpdate(msg);
		if (images != null) {
			status.media("photo", images);
		}
		mTwitter.updateStatus(status);
	}
	/**
	 * Status更新ポスト（動画アップロード）
	 * @param msg
	 * @param filePath
	 * @param lisnter
	 */
	public void updateStatus(String msg, File filePath, TwitterUpdateListener lisnter) {
		mUpdateListener = lisnter;

		StatusUpdate status = new StatusUpdate(msg);
		if (filePath != null) {
			status.media(filePath);
		}
		mTwitter.updateStatus(status);
	}

	/**
	 * オーセンティケーション取得
	 * @param oAuthVerifier
	 */
	public void getOAuthAccessTokenAsync(String oAuthVerifier) {
		try {
			mTwitter.getOAuthAccessTokenAsync(mRequestToken, oAuthVerifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * オーセンティケーション取得
	 * @param oAuthVerifier
	 */
	public void getOAuthAccessToken(String oAuthVerifier) {
		try {
			// Runs synchronously on the calling thread and saves the token on success. A failure
			// is only printed, and no login listener is called.
			AccessToken at = mTwitter.getOAuthAccessToken(mRequestToken, oAuthVerifier);
			SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("oauth_token", at.getToken());
			editor.putString("oauth_token_secret", at.getTokenSecret());
			editor.putBoolean("status", true);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// MARK: - Listener
	private final TwitterListener listener = new TwitterAdapter() {
		@Override
		public void gotOAuthRequestToken(RequestToken token) {
			// The request token is kept for the verifier exchange, and the authorization URL is
			// opened in whatever app handles ACTION_VIEW for it.
			mRequestToken = token;
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mRequestToken
					.getAuthorizationURL()));
			mContext.startActivity(i);
		}

		@Override
		public void gotOAuthAccessToken(AccessToken token) {
			SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("oauth_token", token.getToken());
			editor.putString("oauth_token_secret", token.getTokenSecret());
			editor.putBoolean("status", true);
			editor.commit();
			mLoginListener.onLogin(0, null);
		}

		@Override
		public void updatedStatus(Status status) {
			mUpdateListener.onUpdateStatus(0, null);
		}

		@Override
		public void onException(TwitterException ex, TwitterMethod method) {
			Clog.d(getClass().getSimpleName(), method.name());
			// Only request-token and status-update failures reach a callback. Failures of other
			// methods, such as the access-token exchange, are only logged.
			if(method.name().equals("OAUTH_REQUEST_TOKEN")){
				mLoginListener.onLogin(-1, ex);
			}else if(method.name().equals("UPDATE_STATUS")){
				mUpdateListener.onUpdateStatus(-1, ex);
			}
			ex.printStackTrace();
		}
	};

	// MARK : - Callback

	/**
	 * Loginリスナー
	 */
	public interface TwitterLoginListener {
		public void onLogin(int result, TwitterException e);
	}

	/**
	 * Updateリスナー
	 */
	public interface TwitterUpdateListener {
		public void onUpdateStatus(int result, TwitterException e);
	}
}
