/*
 * Base for tests that drive the app from MainActivity under Robolectric. freshProcess resets
 * static state before each test. startApp builds MainActivity, which starts MxEngActivity for a
 * result; openEngine then builds the engine from that recorded intent and finds its
 * MatrixEngineView. Results go back by hand through returnEngineResult, and time passes only
 * through idle and waitFor, which step the main looper. recordPost and post send the engine
 * command POST_SNS through embeddedSetState and wait on the progress bar and the next started
 * activity.
 */
package jp.ralnetro.android.snapdance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.net_dimension.android_jni.mx.MatrixEngineView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.ralnetro.android.snapdance.util.ScreenShotUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app as a person would, from MainActivity, with external storage mounted as on a
 * device with a card. The app keeps its state in statics, which outlive a test here: each test
 * starts from a fresh process's state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	// The engine script's command IDs (MxEngActivity)
	static final int GET_DEBUG_FLAG = 0x05000011;
	static final int GET_DENSITY = 0x05000012;
	static final int OUTPUT_CUSTOM_LOG = 0x05000013;
	static final int GET_PHASE_ID = 0x05000014;
	static final int SET_PHASE_ID = 0x05000015;
	static final int GET_DANCER_ID = 0x05000016;
	static final int SET_CAST_INFO = 0x05000017;
	static final int SET_CAST_IMAGE = 0x05000018;
	static final int GET_PHOTO_FILE_PATH = 0x05000019;
	static final int GET_DANCER_FILE_PATH = 0x05000020;
	static final int GET_IMAGE_RELOAD = 0x05000021;
	static final int GET_GUIDE_DISP = 0x05000023;
	static final int POST_SNS = 0x05000024;
	static final int SET_WEB_VIEW_DISP = 0x05000025;
	static final int GET_SCREENSHOT_COMP = 0x05000026;
	static final int DEL_CONTENT_RESOLVER = 0x05000027;
	static final int GET_DANCER_ITEM_ID = 0x05000029;

	/**
	 * The activities and engine view of the current test, set by startApp and openEngine.
	 */
	protected MainActivity main;
	protected ActivityController<MxEngActivity> engineController;
	protected MxEngActivity engine;
	protected MatrixEngineView mxe;

	@Before
	public void freshProcess() {
		// Releases what a previous test's MainActivity left in Common, clears the static progress
		// dialog and closes any open Facebook session, so each test starts with none of them.
		Common.relCommonResource();
		CommonDialog.mProgDialog = null;
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		// Mounted storage lets MainActivity's getSDcardStatus check pass, so startApp reaches the
		// engine rather than the storage dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the app and the engine screen it opens, and lets the engine draw its first frames. */
	protected MxEngActivity startApp() {
		// setup runs create, start and resume, and onCreate starts the engine at phase 1.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return openEngine(1);
	}

	/** Opens the engine screen MainActivity started, which must be at the given phase. */
	protected MxEngActivity openEngine(int phase) {
		// Taking the intent removes it from the queue, so a later call sees the next start.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull("MainActivity started nothing", started);
		assertEquals(MxEngActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(Common.LAUNCH_REQUEST_MXE, started.requestCode);
		assertEquals(phase, started.intent.getIntExtra(Common.KEY_START_PHASE, -1));
		// Built from MainActivity's own intent, so the engine gets the start phase and content
		// extras that MainActivity set.
		engineController = Robolectric.buildActivity(MxEngActivity.class, started.intent).setup();
		engine = engineController.get();
		mxe = find(engine.getWindow().getDecorView(), MatrixEngineView.class);
		assertNotNull("no engine view", mxe);
		// Gives 200 ms of main-looper time for the engine's first frames.
		idle(200);
		return engine;
	}

	/** Hands the result the engine screen finished with back to MainActivity. */
	protected void returnEngineResult() {
		// Robolectric matches this intent to the earlier start by filterEquals, which ignores
		// extras. Naming the component is enough to recover LAUNCH_REQUEST_MXE.
		shadowOf(main).receiveResult(new Intent(main, MxEngActivity.class),
				shadowOf(engine).getResultCode(), shadowOf(engine).getResultIntent());
		idle(10);
	}

	/**
	 * Values passed with POST_SNS to choose the network.
	 */
	static final int FACEBOOK = 0;
	static final int TWITTER = 1;

	/**
	 * Asks for a post as the engine does and lets the dance be recorded until the movie (and
	 * the GIF) is made, the progress bar at 100; the share screen is not opened yet.
	 */
	protected void recordPost(int type) {
		startApp();
		// The assertion needs the engine to accept the command, shown by embeddedSetState
		// returning true.
		assertTrue(engine.embeddedSetState(mxe, POST_SNS, type));
		idle(10);
		// The ProgressBarDialogFragment tag is looked up in the framework FragmentManager, not the
		// support one.
		ProgressBar bar = (ProgressBar) dialog(engine, "ProgressBarDialogFragment").getView()
				.findViewById(R.id.dialog_progressbar_bar);
		// Up to 180 s of real time, stepping the looper meanwhile; the movie is made when the bar
		// reaches 100.
		waitFor("the recording", () -> bar.getProgress() == 100, 180);
		// Capture must already have stopped once the bar is full.
		assertFalse(ScreenShotUtil.getInstance().isCapturing());
	}

	/** Records a post and opens its share screen, as a second after the movie is made. */
	protected IntentForResult post(int type) {
		recordPost(type);
		return shareScreen();
	}

	/** The share screen, opened a second after the movie is made. */
	protected IntentForResult shareScreen() {
		// Peeking first means the wait does not consume the start it is waiting for.
		waitFor("the share screen", () -> shadowOf(engine).peekNextStartedActivityForResult() != null, 30);
		return shadowOf(engine).getNextStartedActivityForResult();
	}

	/**
	 * Returns null when no fragment has that tag.
	 */
	static android.app.DialogFragment dialog(Activity activity, String tag) {
		return (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the engine draw frame after frame, and worker threads run, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition, long seconds) {
		// The deadline is wall-clock time, because worker threads run in real time while the
		// looper is stepped.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// 67 ms of looper time per step, about 15 steps per looper second. The 2 ms sleep
			// gives worker threads real time to progress.
			idle(67);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Depth-first, root first and then children in order. Returns the first match, or null when
	 * none exists.
	 */
	protected static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	protected static void click(android.app.Dialog dialog, int id) {
		click(dialog.getWindow().getDecorView(), id);
	}

	/**
	 * Fails when the id is missing. performClick runs the listener directly, and 10 ms of idle
	 * then lets posted work run.
	 */
	protected static void click(View root, int id) {
		View view = root.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		idle(10);
	}
}
