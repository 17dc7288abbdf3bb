/*
 * Runs the app's main screen under Robolectric and reports what a user would see on it. The
 * `start` method prepares `Host` first, optionally copies in a Music folder, then builds the
 * activity through its full lifecycle and drains the main looper. `print` then walks the window's
 * view tree and prints its texts, and `screenshot` renders the same tree to a PNG. If an alert
 * dialog is still showing once the looper is idle, both steps are repeated for that dialog's
 * window.
 */
package it.gartevo.mkplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.gartevo.mkplayer.view.PLControlActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the main screen in the host (Robolectric) as a phone's launcher would, prints
 * what it shows and writes it to target/screen.png. Not a test (surefire does not pick it up);
 * the README gives the command. -Dmusic=FOLDER puts that folder in place as the Music folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PLStart {

	@Test
	public void start() throws Exception {
		// `Host` is prepared before the Music folder copy and before the activity is built, so the
		// activity starts against that content.
		Host.setUp();
		if (System.getProperty("music") != null) {
			Host.copyMusic(new File(System.getProperty("music")));
		}
		PLControlActivity activity = Robolectric.buildActivity(PLControlActivity.class).setup().get();
		// Drains tasks posted during setup, so anything they show, such as a dialog, exists before
		// printing.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		screenshot(activity.getWindow().getDecorView(), "target/screen.png");
		// This is null when no dialog was shown, and `instanceof` then fails; `isShowing` also
		// skips a dialog that was already dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
			screenshot(dialog.getWindow().getDecorView(), "target/dialog.png");
		}
	}

	/**
	 * Depth-first walk: an invisible view returns before recursion, so its whole subtree is
	 * skipped. A `TextView` with text prints as, for example, "title: Play (disabled)", without
	 * the prefix when it has no id.
	 */
	private static void print(View pView) {
		if (pView.getVisibility() != View.VISIBLE) {
			return;
		}
		if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
			String id = pView.getId() == View.NO_ID ? "" : pView.getResources().getResourceEntryName(pView.getId()) + ": ";
			System.out.println(id + ((TextView) pView).getText() + (pView.isEnabled() ? "" : " (disabled)"));
		}
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				print(((ViewGroup) pView).getChildAt(i));
			}
		}
	}

	private static void screenshot(View pView, String pPath) {
		try (FileOutputStream out = new FileOutputStream(pPath)) {
			// `createBitmap` throws on a zero width or height, as for an unlaid-out view; the
			// catch below turns that into a printed line.
			Bitmap bitmap = Bitmap.createBitmap(pView.getWidth(), pView.getHeight(), Bitmap.Config.ARGB_8888);
			pView.draw(new Canvas(bitmap));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			System.out.println("== screenshot: " + new File(pPath).getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("== no screenshot (native graphics unavailable here): " + e);
		}
	}
}
