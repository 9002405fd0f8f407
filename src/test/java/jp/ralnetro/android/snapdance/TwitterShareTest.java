/*
 * Runs the Twitter share screen against a local HTTP server that plays the Twitter API. The server
 * is started fresh before each test and stopped after it, so tokens from one test are unknown in
 * the next. A share begins with post(TWITTER), whose started-for-result intent is kept in share
 * and opened with openShare. Login runs through startLogin, then authorize, which fetches the
 * authorization page with HttpURLConnection in place of a browser, then callback, which hands the
 * OAuth screen's result back to the share screen. Tests then check the buttons, what the server
 * received, the log and the toast.
 */
package jp.ralnetro.android.snapdance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import jp.ralnetro.android.snapdance.activity.TwitterOAuthActivity;
import jp.ralnetro.android.snapdance.activity.TwitterShareActivity;
import jp.ralnetro.android.snapdance.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import twitterapi.TwitterApiServer;

/** The Twitter share screen after a Twitter post, with twitter4j talking to the API stand-in. */
public class TwitterShareTest extends AppTestBase {

	/**
	 * A test may replace this mid-way to get an API that no longer knows the token; stopApi stops
	 * whichever server is current.
	 */
	private TwitterApiServer server;
	/**
	 * The intent the engine screen started the share with; openShare builds the screen from it,
	 * and the share's result goes back to the engine screen against it.
	 */
	private IntentForResult share;
	private TwitterShareActivity twitter;

	@Before
	public void api() throws Exception {
		server = TwitterApiServer.start();
	}

	@After
	public void stopApi() {
		server.stop();
	}

	private TwitterShareActivity openShare() {
		// setup takes the screen through create, start and resume, so its buttons can be read at
		// once.
		twitter = Robolectric.buildActivity(TwitterShareActivity.class, share.intent).setup().get();
		return twitter;
	}

	private Button button(int id) {
		return (Button) twitter.findViewById(id);
	}

	/** Login starts TwitterOAuthActivity, which twitter4j sends to the authorization page. */
	private ActivityController<TwitterOAuthActivity> startLogin() {
		click(twitter, R.id.twitter_loginButton);
		IntentForResult login = shadowOf(twitter).getNextStartedActivityForResult();
		assertEquals(TwitterOAuthActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(121, login.requestCode);
		// Robolectric only records started activities and does not run them, so the OAuth screen
		// is built here from the recorded intent.
		return Robolectric.buildActivity(TwitterOAuthActivity.class, login.intent).setup();
	}

	/** The browser: opens the page and follows it back to the app's callback. */
	private static Uri authorize(String page) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the callback URL, a custom scheme no HTTP client can
		// open, is read from the Location header instead.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		return Uri.parse(connection.getHeaderField("Location"));
	}

	/** Ends a login with the callback the browser comes back with, and hands its result back. */
	private void callback(ActivityController<TwitterOAuthActivity> login, Uri uri) {
		// The callback reaches the already running OAuth screen through onNewIntent, not through a
		// fresh start.
		login.newIntent(new Intent(Intent.ACTION_VIEW, uri));
		waitFor("the login to end", () -> login.get().isFinishing(), 20);
		// Robolectric does not pass results between activities, so the OAuth screen's result code
		// goes to the share screen by hand, with null data.
		shadowOf(twitter).receiveResult(login.getIntent(), shadowOf(login.get()).getResultCode(), null);
	}

	private void logIn() throws Exception {
		ActivityController<TwitterOAuthActivity> login = startLogin();
		Intent[] browser = new Intent[1];
		// Polled because the authorization page is opened only after the request token comes back
		// from the server; any other started intent is skipped.
		waitFor("the authorization page", () -> {
			Intent started = shadowOf(login.get()).getNextStartedActivity();
			if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
				browser[0] = started;
			}
			return browser[0] != null;
		}, 20);
		Uri back = authorize(browser[0].getDataString());
		// The redirect must point at the app's callback scheme, or the OAuth screen never gets the
		// verifier.
		assertTrue(back.toString().startsWith("snapdancetwauth3://callback?"));
		callback(login, back);
		assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
	}

	@Test
	public void loginThenTweetPostsTheTextWithTheGif() throws Exception {
		share = post(TWITTER);
		openShare();
		assertFalse(button(R.id.twitter_postButton).isEnabled());
		assertEquals("Log in", button(R.id.twitter_loginButton).getText().toString());

		logIn();
		assertTrue(button(R.id.twitter_postButton).isEnabled());
		assertEquals("Log out", button(R.id.twitter_loginButton).getText().toString());

		// Read before posting, to compare with the media bytes the server keeps.
		byte[] gif = Files.readAllBytes(new File(FileUtil.getScreenShotGifPath()).toPath());
		((TextView) twitter.findViewById(R.id.twitter_postText)).setText("Look at me dance");
		click(twitter, R.id.twitter_postButton);
		// The post finishes the screen when it is done; idle then lets queued main-thread work run
		// before the dialog is looked for.
		waitFor("the tweet", () -> twitter.isFinishing(), 20);
		idle(10);
		assertNull("the upload dialog stays", dialog(twitter, "ProgressMsgDialogFragment"));

		assertEquals(1, server.getPosts().size());
		assertEquals("Look at me dance", server.getPosts().get(0).text);
		assertArrayEquals(gif, server.getPosts().get(0).media);

		// Handing the share result back to the engine screen must leave exactly one file in the
		// SnapDance movie folder.
		shadowOf(engine).receiveResult(share.intent, shadowOf(twitter).getResultCode(), null);
		assertEquals(1, new File(FileUtil.getStorageMovieSnapdanceDirPath()).listFiles().length);
	}

	@Test
	public void logoutClearsTheTokenAndTheNextShareAsksForLoginAgain() throws Exception {
		share = post(TWITTER);
		openShare();
		logIn();

		// Once logged in, the same button logs out, and logging out ends the share screen without
		// any post.
		click(twitter, R.id.twitter_loginButton);
		assertTrue(twitter.isFinishing());
		assertTrue(server.getPosts().isEmpty());

		openShare();
		assertFalse(button(R.id.twitter_postButton).isEnabled());
		assertEquals("Log in", button(R.id.twitter_loginButton).getText().toString());
	}

	@Test
	public void aRefusedTweetEndsTheScreenWithItsErrorLoggedAndShown() throws Exception {
		share = post(TWITTER);
		openShare();
		logIn();
		// the API no longer knows the token
		server.stop();
		// The new server starts with no access tokens, so the token from logIn is refused with
		// error 89.
		server = TwitterApiServer.start();

		click(twitter, R.id.twitter_postButton);
		waitFor("the refusal", () -> twitter.isFinishing(), 20);
		assertTrue(server.getPosts().isEmpty());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TwitterShareActivity")) {
			// The server's message only has to appear in one of the entries logged under the share
			// screen's tag.
			logged |= item.msg.contains("Invalid or expired token.");
		}
		assertTrue(logged);
		assertEquals("The post failed. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusedLoginLeavesThePostButtonOff() throws Exception {
		share = post(TWITTER);
		openShare();

		// the user turns the app down: the callback comes without a verifier
		ActivityController<TwitterOAuthActivity> login = startLogin();
		callback(login, Uri.parse("snapdancetwauth3://callback?denied=token"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login.get()).getResultCode());
		assertFalse(button(R.id.twitter_postButton).isEnabled());

		// the API can't be reached
		server.stop();
		ActivityController<TwitterOAuthActivity> unreachable = startLogin();
		// With no server, the request token can't be fetched, so the OAuth screen finishes
		// cancelled on its own and no browser intent is waited for.
		waitFor("the login to fail", () -> unreachable.get().isFinishing(), 20);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unreachable.get()).getResultCode());
		shadowOf(twitter).receiveResult(unreachable.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse(button(R.id.twitter_postButton).isEnabled());
		// Started again so the After method has a running server to stop, as in every other test.
		server = TwitterApiServer.start();
	}

	@Test
	public void tweetLengthCountsCodePointsAndEachUrlAsAShortLink() {
		// No post is made: a bare intent with request code 2002 and an empty message is enough to
		// open the screen for getTweetLength.
		share = new IntentForResult(new Intent(), 2002, null);
		share.intent.putExtra("message", "");
		openShare();
		// The emoji is two chars but one code point, so a, emoji and b count as 3.
		assertEquals(3, twitter.getTweetLength("a😀b"));
		// The expected 50 is 4 for "see ", 22 for the http link whatever its length, 1 for the
		// space and 23 for the https link.
		assertEquals(4 + 22 + 1 + 23, twitter.getTweetLength("see http://example.com/a/long/path https://example.org"));
	}
}
