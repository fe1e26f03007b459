/*
 * Drives the launcher SelectProject under Robolectric, covering list rows, deletion by long press,
 * a new scene built through MainMenu, the player chosen by render mode, and the feedback mail.
 * Scenes are folders of small picture files under the app's files directory, and the activity
 * starts with its server lookup aimed at a port with no listener. ProjectGalleryTest also uses the
 * static helpers through a static import. Most steps end by idling the main looper so that posted
 * work, dialogs and started activities are in place before the assertions run.
 */
package com.valmetec.threedeecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetec.genericcode.Log;
import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.httpinterface.RetrieveServer;
import com.valmetec.threedeecamera.player.PlayerClassic;
import com.valmetec.threedeecamera.player.PlayerLDI;
import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.Project;
import com.valmetec.threedeecamera.tools.ReadWrite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SelectProjectTest {

	/**
	 * Runs the tasks queued on the main looper, so a later assertion sees what a click or result
	 * has posted.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher, its server lookup sent to a closed loopback port. */
	static SelectProject start() {
		RetrieveServer.relay_url = "http://127.0.0.1:1/showurl";
		SelectProject a = Robolectric.buildActivity(SelectProject.class).setup().get();
		// Idling after setup lets work posted during creation run before callers read the list.
		idle();
		return a;
	}

	/** A picture file of the given colour (PNG for .png names, JPEG otherwise). */
	static File picture(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// A small single-colour bitmap is enough here, because the callers only need real image
		// files to exist.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		// The format follows the extension, so depth.png is written as a real PNG and left.jpg as
		// a JPEG; the quality of 90 matters only for JPEG.
		b.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** A scene on storage where the app keeps them (internal storage here). */
	static void makeScene(String prefix, String... suffixes) throws Exception {
		// For example, prefix "lake" and suffix "left.jpg" give
		// <filesDir>/<sdCardDirName>/lake/left.jpg.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), ReadWrite.sdCardDirName + File.separator + prefix);
		// With no suffixes nothing is written and the folder is not created, because mkdirs is
		// only called inside picture.
		for (String suffix : suffixes) {
			picture(new File(dir, suffix), Color.GRAY);
		}
	}

	static ListView list(SelectProject a) {
		return (ListView) a.findViewById(R.id.listviewSelectProject);
	}

	/**
	 * Linear search by Project.prefix that returns the first matching position, or -1 when no row
	 * matches; callers pass the value straight on.
	 */
	static int row(SelectProject a, String prefix) {
		ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (((Project) l.getAdapter().getItem(i)).prefix.contentEquals(prefix)) {
				return i;
			}
		}
		return -1;
	}

	/** Long press on a row, then the item of the dialog it opens. */
	static void longPressItem(SelectProject a, int row, int item) {
		ListView l = list(a);
		// The listener is called directly with a null view and the row as both position and id,
		// and it must return true; the latest dialog after the call is the one this press opened.
		assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, null, row, row));
		// The item index is zero-based: 0 deletes the scene below, and 1 opens the gallery in
		// ProjectGalleryTest.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** Answers a gallery pick of MainMenu with a file URI. */
	static void pick(MainMenu m, int button, File file) {
		// The button starts a pick activity, and its intent is answered with RESULT_OK and a file
		// URI, as if the user had chosen that file.
		m.findViewById(button).performClick();
		Intent chooser = shadowOf(m).getNextStartedActivity();
		shadowOf(m).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	@Test
	public void listShowsNewRowsAndScenesAndDeletes() throws Exception {
		// with a png twin of the left picture
		makeScene("beach", "left.jpg", "right.jpg", "left.png");
		SelectProject a = start();
		ListView l = list(a);
		// The three files share one folder and so make one scene row after the OFFSET_NEW_ITEMS
		// fixed new-project rows.
		assertEquals(SelectProject.OFFSET_NEW_ITEMS + 1, l.getAdapter().getCount());
		for (int i = 0; i < SelectProject.OFFSET_NEW_ITEMS; i++) {
			TextView name = (TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.name);
			assertEquals(SelectProject.STRING_NEW_PROJECT[i], name.getText().toString());
		}
		// Position 2 is written out as the first scene row, which assumes OFFSET_NEW_ITEMS is 2.
		TextView name = (TextView) l.getAdapter().getView(2, null, l).findViewById(R.id.name);
		assertEquals("beach", name.getText().toString());

		// Dialog item 0 deletes the scene: its row leaves the list and its folder leaves storage.
		longPressItem(a, 2, 0);
		assertEquals(SelectProject.OFFSET_NEW_ITEMS, list(a).getAdapter().getCount());
		assertFalse(ReadWrite.checkPrefixDirExists("beach"));
	}

	@Test
	public void newSceneFromTwoGalleryPicturesIsSavedAndComputed() throws Exception {
		// The picked files sit in the cache directory, outside scene storage, so saving has to
		// copy them under the new scene name.
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File left = picture(new File(dir, "pick/l.jpg"), Color.RED);
		File right = picture(new File(dir, "pick/r.jpg"), Color.BLUE);
		SelectProject a = start();
		ShadowActivity sa = shadowOf(a);

		// Row 0 is the first new-project row, and MainMenu is then built from the exact intent the
		// click started.
		list(a).performItemClick(null, 0, 0);
		Intent toMenu = sa.getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), toMenu.getComponent().getClassName());
		MainMenu m = Robolectric.buildActivity(MainMenu.class, toMenu).setup().get();
		pick(m, R.id.bLeftImage, left);
		pick(m, R.id.bRightImage, right);
		// Render becomes enabled once both the left and right pictures are picked.
		assertTrue(m.findViewById(R.id.bRender).isEnabled());

		m.findViewById(R.id.bRender).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(save).getView()).setText("garden");
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		assertTrue(m.isFinishing());

		// Cleared first, so the non-null check below proves that handling the result started a new
		// depth-map job.
		Project.currentAsyncDepthMap = null;
		// Robolectric does not pass MainMenu's result back by itself, so the launcher's original
		// request is answered by hand; this should save "garden", start ComputeProject and list a
		// row after the fixed ones.
		sa.receiveResult(toMenu, Activity.RESULT_OK, null);
		idle();
		assertTrue(ReadWrite.imageFileExists("garden", "left.jpg"));
		assertTrue(ReadWrite.imageFileExists("garden", "right.jpg"));
		assertNotNull(Project.currentAsyncDepthMap);
		assertEquals(ComputeProject.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		assertTrue(row(a, "garden") >= SelectProject.OFFSET_NEW_ITEMS);
	}

	@Test
	public void completeSceneOpensThePlayerOfTheRenderMode() throws Exception {
		// A left picture, a depth map and the four LDI layer files give a scene that either player
		// can open.
		makeScene("done", "left.jpg", "depth.png", Constants.LDI_FG_Image, Constants.LDI_FG_Depth, Constants.LDI_BG_Image, Constants.LDI_BG_Depth);
		SelectProject a = start();
		int r = row(a, "done");
		list(a).performItemClick(null, r, r);
		// In the default render mode the click opens PlayerLDI; after the normal-render menu item
		// the same click opens PlayerClassic, and the scene is kept as the global selectedProject.
		assertEquals(PlayerLDI.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(a).clickMenuItem(R.id.mRenderNormal));
		list(a).performItemClick(null, r, r);
		assertEquals(PlayerClassic.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("done", new Preferences(a).getGlobal("selectedProject"));
	}

	@Test
	public void feedbackMailsTheAppsLog() throws Exception {
		// The nanoTime suffix makes the name unique, so the log line checked below can only come
		// from this test's scene.
		String scene = "fb" + System.nanoTime();
		// Only a left picture is written, so the scene lacks an image and the launcher logs it.
		makeScene(scene, "left.jpg");
		// Logging is forced on for this test, and the finally block turns off both switches so
		// later tests run without logging.
		Constants.forceLogging = true;
		try {
			SelectProject a = start();
			assertTrue(shadowOf(a).clickMenuItem(R.id.mFeedback));
			Intent toDebug = shadowOf(a).getNextStartedActivity();
			DebugMenu d = Robolectric.buildActivity(DebugMenu.class, toDebug).setup().get();
			Intent chooser = null;
			// The chooser does not appear at once, so this polls every 20 ms, idling the looper
			// each time, for up to 60 s; a timeout leaves chooser null and the next line fails.
			for (long end = System.currentTimeMillis() + 60000; chooser == null && System.currentTimeMillis() < end; ) {
				Thread.sleep(20);
				idle();
				chooser = shadowOf(d).getNextStartedActivity();
			}
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser wraps an ACTION_SEND intent whose text holds the app's log.
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Project " + scene + " missing an image"));
		} finally {
			Constants.forceLogging = false;
			Log.logging = false;
		}
	}
}
