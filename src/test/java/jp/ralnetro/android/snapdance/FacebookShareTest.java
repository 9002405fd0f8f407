/*
 * Opens the Facebook share screen from the intent a Facebook post produced, and checks login,
 * upload, logout, a refused upload and cancel. Each test first sets share from a fresh post;
 * openShare then builds and starts the activity from that same intent. Request exposes the last
 * upload's description and size, which the tests compare before and after an action.
 */
package jp.ralnetro.android.snapdance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;

import java.io.File;

import jp.ralnetro.android.snapdance.activity.FacebookShareActivity;
import jp.ralnetro.android.snapdance.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Facebook share screen after a Facebook post, with the SDK's stand-in. */
public class FacebookShareTest extends AppTestBase {

	/**
	 * Must be assigned before openShare, which builds the screen from its intent.
	 */
	private IntentForResult share;
	private FacebookShareActivity facebook;

	/**
	 * Replaces facebook on every call, so a second call gives a new screen instance that sees the
	 * current Session state.
	 */
	private FacebookShareActivity openShare() {
		facebook = Robolectric.buildActivity(FacebookShareActivity.class, share.intent).setup().get();
		return facebook;
	}

	private Button button(int id) {
		return (Button) facebook.findViewById(id);
	}

	@Test
	public void loginThenPostUploadsTheMovieWithTheText() {
		share = post(FACEBOOK);
		openShare();
		assertEquals("My dance on Facebook! #PhotoDance3D",
				((TextView) facebook.findViewById(R.id.facebook_postText)).getText().toString());
		// Posting stays disabled until the user is logged in.
		assertFalse(button(R.id.facebook_postButton).isEnabled());
		assertEquals("Log in", button(R.id.facebook_loginButton).getText().toString());

		click(facebook, R.id.facebook_loginButton);
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(button(R.id.facebook_postButton).isEnabled());
		assertEquals("Log out", button(R.id.facebook_loginButton).getText().toString());

		// Taken before posting, so the uploaded size can be matched against the movie file.
		long size = new File(FileUtil.getScreenShotVideoPath()).length();
		((TextView) facebook.findViewById(R.id.facebook_postText)).setText("Dancing in my own clothes");
		click(facebook, R.id.facebook_postButton);
		// The screen finishes once the upload is done, so the test waits for that before checking
		// what was sent.
		waitFor("the upload", () -> facebook.isFinishing(), 20);
		assertEquals("Dancing in my own clothes", Request.getLastUploadDescription());
		assertEquals(size, Request.getLastUploadSize());

		// Handing the share screen's own result code back to the engine screen saves the movie,
		// leaving one file in the movie folder.
		shadowOf(engine).receiveResult(share.intent, shadowOf(facebook).getResultCode(), null);
		assertEquals(1, new File(FileUtil.getStorageMovieSnapdanceDirPath()).listFiles().length);
	}

	@Test
	public void logoutClosesTheSessionAndTheNextShareAsksForLoginAgain() {
		share = post(FACEBOOK);
		openShare();
		click(facebook, R.id.facebook_loginButton);

		// A second click on the same button logs out and also finishes the screen.
		click(facebook, R.id.facebook_loginButton);
		assertTrue(facebook.isFinishing());
		assertFalse(Session.getActiveSession().isOpened());

		openShare();
		assertFalse(button(R.id.facebook_postButton).isEnabled());
		assertEquals("Log in", button(R.id.facebook_loginButton).getText().toString());
	}

	@Test
	public void aRefusedUploadEndsTheScreenWithItsErrorLoggedAndShown() {
		share = post(FACEBOOK);
		openShare();
		click(facebook, R.id.facebook_loginButton);
		long before = Request.getLastUploadSize();
		// With the movie deleted, reading it fails before any upload, so the last upload size
		// stays what it was.
		new File(FileUtil.getScreenShotVideoPath()).delete();

		click(facebook, R.id.facebook_postButton);
		waitFor("the refusal", () -> facebook.isFinishing(), 20);
		assertEquals(before, Request.getLastUploadSize());
		assertTrue(ShadowLog.getLogsForTag("FacebookShareActivity").stream()
				.anyMatch(item -> item.msg.contains("The video could not be read")));
		assertEquals("The post failed. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelEndsTheScreenWithNothingPosted() {
		share = post(FACEBOOK);
		openShare();
		click(facebook, R.id.facebook_loginButton);
		String before = Request.getLastUploadDescription();
		((TextView) facebook.findViewById(R.id.facebook_postText)).setText("not this one");

		click(facebook, R.id.facebook_cancelButton);
		assertTrue(facebook.isFinishing());
		// Gives queued work time to run, so a late upload would still show up in the check below.
		idle(100);
		assertEquals(before, Request.getLastUploadDescription());
	}
}
