/*
 * Prints a snapshot of the started app instead of asserting anything: the app name, the engine
 * screen's class and size, whether the engine view is drawing, whether the loading dialog is up,
 * the saved settings, and the key code that back reaches the engine with.
 */
package jp.ralnetro.android.snapdance;

import java.io.File;

import org.junit.Test;

/**
 * The app's start on this host: MainActivity run in Robolectric with external storage mounted,
 * the engine screen drawing for three seconds. It prints what a person would see. Run it with
 * the README's start command; it is not one of the tests.
 */
public class RunApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		startApp();
		idle(3000);

		System.out.println("== started: " + main.getString(R.string.app_name));
		System.out.println("MainActivity opened " + engine.getClass().getSimpleName()
				+ ", the engine view " + mxe.getWidth() + "x" + mxe.getHeight()
				+ (mxe.isRunning() ? ", drawing" : ", paused"));
		System.out.println("loading dialog: " + (CommonDialog.mProgDialog == null ? "hidden" : "shown"));
		System.out.println("settings: " + new String(java.nio.file.Files.readAllBytes(
				new File(engine.getFilesDir(), "setting.dat").toPath()), "UTF-8"));

		engine.onBackPressed();
		System.out.println("back key reached the engine as " + mxe.getEventKeyCode());
	}
}
