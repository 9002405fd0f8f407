/*
 * Starts MainActivity and feeds it each kind of return from the engine screen, checking which
 * dialog, restart or finish follows. The engine side is driven by setting a phase id through
 * embeddedSetIntArray, by contentsFinished, or by a storage change across pause and resume.
 * returnEngineResult follows each trigger before MainActivity's reaction is checked.
 */
package jp.ralnetro.android.snapdance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The start, and what MainActivity does with each return of the engine screen. */
public class MainActivityTest extends AppTestBase {

	@Test
	public void startOpensTheEngineScreenWithTheThreeDancers() throws Exception {
		startApp();

		assertEquals(MxEngActivity.CONTENT_ID_MAIN,
				engine.getIntent().getIntExtra(Common.KEY_CONTENT_ID, -1));
		// The engine view is running and the loading dialog appears before any frame is drawn.
		assertTrue(mxe.isRunning());
		waitFor("the loading dialog", () -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(dialog -> dialog instanceof ProgressDialog), 10);
		// The loading dialog is held in the static CommonDialog.mProgDialog, which becomes null
		// once the first frames hide it.
		waitFor("the first frames to hide the loading dialog", () -> CommonDialog.mProgDialog == null, 10);

		// The starting settings are written as JSON to setting.dat in the app's files directory.
		// The three dancers keep the red, blue, green preset order.
		JSONObject settings = new JSONObject(new String(
				Files.readAllBytes(new File(engine.getFilesDir(), "setting.dat").toPath()), "UTF-8"));
		JSONArray dancers = settings.getJSONArray("DancerList");
		assertEquals(3, dancers.length());
		assertEquals(R.drawable.colorred, dancers.getJSONObject(0).getInt("PresetID"));
		assertEquals(R.drawable.colorblue, dancers.getJSONObject(1).getInt("PresetID"));
		assertEquals(R.drawable.colorgreen, dancers.getJSONObject(2).getInt("PresetID"));
		assertEquals("", dancers.getJSONObject(2).getString("BodyBack"));
	}

	@Test
	public void withoutStorageTheAppShowsTheStorageDialogAndEnds() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(10);

		// Without storage the engine screen is never started.
		assertNull(shadowOf(main).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Storage", shadowOf(dialog).getTitle().toString());
		// Pressing the positive button finishes the app.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(main.isFinishing());
	}

	@Test
	public void phasesOneToThreeStartTheEngineScreenAgainAtThatPhase() {
		startApp();
		for (int phase = 1; phase <= 3; phase++) {
			Intent result = new Intent();
			result.putExtra(Common.KEY_RETURN_PHASE, phase);
			result.putExtra(Common.KEY_CONTENT_PARAM, 1);
			result.putExtra(Common.KEY_PHOTO_ID, 5);
			// Each pass hands back the phase with 1 and 5 as content and photo values. The -1
			// defaults below show that an extra was absent.
			shadowOf(main).receiveResult(new Intent(main, MxEngActivity.class), Activity.RESULT_OK, result);

			IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(phase, again.intent.getIntExtra(Common.KEY_START_PHASE, -1));
			// dancer and photo are handed on for phase 2 only
			assertEquals(phase == 2 ? 1 : -1, again.intent.getIntExtra(Common.KEY_CONTENT_PARAM, -1));
			assertEquals(phase == 2 ? 5 : -1, again.intent.getIntExtra(Common.KEY_PHOTO_ID, -1));
		}
		assertFalse(main.isFinishing());
	}

	@Test
	public void theEngineAskingToExitShowsTheExitDialog() {
		startApp();
		// Phase id 6 finishes the engine screen at once.
		engine.embeddedSetIntArray(mxe, SET_PHASE_ID, new int[] { 6 });
		assertTrue(engine.isFinishing());
		returnEngineResult();

		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(exit).getTitle().toString());
		// The negative button keeps the app open, and the engine screen is opened again so a
		// second exit request can be made.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertFalse(main.isFinishing());
		openEngine(1);

		engine.embeddedSetIntArray(mxe, SET_PHASE_ID, new int[] { 6 });
		returnEngineResult();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(main.isFinishing());
	}

	@Test
	public void phaseSevenEndsTheApp() {
		startApp();
		WebView web = find(mxe, WebView.class);
		engine.embeddedSetIntArray(mxe, SET_PHASE_ID, new int[] { 7 });
		// Phase id 7 followed by destroy makes the engine screen release its WebView and child
		// views.
		engineController.pause().stop().destroy();
		// the engine screen lets go of its views
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertEquals(0, mxe.getChildCount());
		assertFalse(mxe.isRunning());

		returnEngineResult();
		assertTrue(main.isFinishing());
		// Nothing is restarted after phase 7; the app finishes.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void anEngineErrorShowsTheErrorDialogWhoseOkEndsTheApp() {
		startApp();
		// contentsFinished with -5 leads, once returned, to the Error dialog, whose OK finishes
		// the app.
		engine.contentsFinished(mxe, -5);
		returnEngineResult();

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(error).getTitle().toString());
		assertEquals(main.getString(R.string.dialog_error_msg),
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(main.isFinishing());
	}

	@Test
	public void storageLostWhileDancingShowsTheStorageDialog() {
		startApp();
		engineController.pause();
		// Storage unmounted while paused is noticed on resume: the engine screen finishes and
		// MainActivity shows the Storage dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		engineController.resume();
		assertTrue(engine.isFinishing());
		returnEngineResult();

		assertEquals("Storage", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
