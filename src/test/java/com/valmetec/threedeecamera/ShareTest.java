/*
 * Tests Share, which uploads a scene's layered pictures to an album service and removes them
 * again, against a local AlbumServer. Before each test, a plain host activity sets up BitmapResize
 * and ReadWrite, a complete scene "garden" is written and selected, one account is added, and
 * Picasa's two service URIs are pointed at the server; tearDown stops the server and restores the
 * URIs. Each test signs in through the account dialog and then waits on the upload button, which
 * stays disabled while the background task runs. The last test covers the player's Share menu
 * item, including the Lite limit on shared scenes.
 */
package com.valmetec.threedeecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valmetec.genericcode.BitmapResize;
import com.valmetec.genericcode.Preferences;
import com.valmetec.stubs.AlbumServer;
import com.valmetec.threedeecamera.player.PlayerLDI;
import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.Lite;
import com.valmetec.threedeecamera.tools.Picasa;
import com.valmetec.threedeecamera.tools.Project;
import com.valmetec.threedeecamera.tools.ReadWrite;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh server with no accounts
	 * or photos carried over.
	 */
	AlbumServer server = new AlbumServer();
	Activity host;
	/**
	 * These are read when the instance is built, before setUp replaces them, so tearDown can
	 * restore the real URIs.
	 */
	String loginUri = Picasa.GOOGLE_CLIENT_LOGIN_URI, feedUri = Picasa.PICASA_FEED_URI;

	@Before
	public void setUp() throws Exception {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		BitmapResize.init(host);
		ReadWrite.startUp(host);
		makeScene("garden");
		new Preferences(host).setGlobal("selectedProject", "garden");
		server.addAccount("ann@example.com", "secret");
		server.start();
		Picasa.GOOGLE_CLIENT_LOGIN_URI = server.loginUrl();
		Picasa.PICASA_FEED_URI = server.feedUrl();
	}

	@After
	public void tearDown() {
		server.stop();
		Picasa.GOOGLE_CLIENT_LOGIN_URI = loginUri;
		Picasa.PICASA_FEED_URI = feedUri;
	}

	/** A complete scene: every file of Constants.allSuffixes, each of its own colour. */
	static void makeScene(String prefix) {
		// The colour grows by 0x00203040 before each write, so the first file is 0xff304070 and
		// the second 0xff5070b0; because every file differs, the byte comparison in
		// uploadThenUnshare can tell which photo belongs to which file.
		int colour = 0xff102030;
		for (String suffix : Constants.allSuffixes) {
			Bitmap b = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
			b.eraseColor(colour += 0x00203040);
			ReadWrite.writeImageFile(prefix, suffix, b);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the account dialog that is showing and presses Ok; a null login keeps the one shown. */
	static void signIn(String login, String password, boolean remember) {
		// Idling first makes sure the dialog that the click posted is showing before it is read.
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (login != null)
			((EditText) d.findViewById(R.id.shareLogin)).setText(login);
		((EditText) d.findViewById(R.id.sharePassword)).setText(password);
		((CheckBox) d.findViewById(R.id.shareRemember)).setChecked(remember);
		// Pressing Ok starts the background task, which disables the upload button until it ends.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for the AsyncTask that disabled the button to finish. */
	static void waitForTask(View button) throws InterruptedException {
		// The button must already be disabled, or the loop would stop at once without waiting for
		// anything; the loop then waits up to 3000 x 20 ms, about 60 s.
		assertFalse(button.isEnabled());
		for (int i = 0; i < 3000 && !button.isEnabled(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(button.isEnabled());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void uploadThenUnshare() throws Exception {
		Share share = Robolectric.buildActivity(Share.class).setup().get();
		Button upload = (Button) share.findViewById(R.id.uploadButton);
		// The networks area stays hidden until the scene is shared.
		assertEquals(View.GONE, share.findViewById(R.id.shareNetworks).getVisibility());
		upload.performClick();
		signIn("ann@example.com", "secret", false);
		waitForTask(upload);

		assertTrue(Project.isShared("garden"));
		String[] details = Project.getSharedDetails("garden");
		Map<String, byte[]> photos = server.photos();
		// The server should hold one photo for each LDI_ file.
		assertEquals(4, photos.size());
		int i = 0;
		// The i-th LDI_ suffix in allSuffixes order pairs with details[i], the key under which the
		// server stored it, and its bytes must equal the file on disk.
		for (String suffix : Constants.allSuffixes) {
			if (suffix.startsWith("LDI_")) {
				byte[] file = Files.readAllBytes(Paths.get(ReadWrite.getImageFilePath("garden", suffix, false)));
				assertArrayEquals(suffix, file, photos.get(details[i++]));
			}
		}
		// the link is the background picture's, and goes out through a chooser
		assertEquals(details[2], details[8]);
		// details[9] holds the login that was used for the upload.
		assertEquals("ann@example.com", details[9]);
		assertEquals(details[8], text(share, R.id.shareURL));
		assertEquals("Unshare", upload.getText().toString());
		// Sharing sends the link through a chooser wrapping an ACTION_SEND intent whose text is
		// that link.
		share.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(details[8], send.getStringExtra(Intent.EXTRA_TEXT));

		// The same button, now labelled Unshare, asks for the password again; a null login keeps
		// the one shown, and the task deletes the uploaded photos.
		upload.performClick();
		signIn(null, "secret", false);
		waitForTask(upload);
		assertTrue(server.photos().isEmpty());
		assertFalse(Project.isShared("garden"));
		assertEquals("Upload", upload.getText().toString());
		assertEquals(View.GONE, share.findViewById(R.id.shareNetworks).getVisibility());
	}

	@Test
	public void refusedSignInLeavesSceneUnshared() throws Exception {
		Share share = Robolectric.buildActivity(Share.class).setup().get();
		Button upload = (Button) share.findViewById(R.id.uploadButton);
		upload.performClick();
		// A wrong password with remember checked still lets the task end and re-enable the button,
		// leaving the scene unshared.
		signIn("ann@example.com", "wrong", true);
		waitForTask(upload);
		assertFalse(Project.isShared("garden"));
		assertTrue(server.photos().isEmpty());
		// The status text is also the failure message, so a failing run shows what was displayed.
		assertTrue(text(share, R.id.sharePicasaStatus), text(share, R.id.sharePicasaStatus).contains("bad login/password"));
		assertEquals("Upload", upload.getText().toString());
		// the remembered login comes back in the next dialog
		upload.performClick();
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ann@example.com", ((EditText) d.findViewById(R.id.shareLogin)).getText().toString());
	}

	static Menu preparedMenu(PlayerLDI player) {
		// Invalidating and then idling makes the menu get prepared again for the current
		// selectedProject preference.
		player.invalidateOptionsMenu();
		idle();
		Menu menu = shadowOf(player).getOptionsMenu();
		return menu;
	}

	@Test
	public void playerShareItem() {
		PlayerLDI player = Robolectric.buildActivity(PlayerLDI.class).setup().get();
		Preferences prefs = new Preferences(player);
		// No files were written for "assetScene", so Share is hidden for it; "garden" has every
		// file, so Share shows.
		prefs.setGlobal("selectedProject", "assetScene");
		assertFalse(preparedMenu(player).findItem(R.id.mShare).isVisible());
		prefs.setGlobal("selectedProject", "garden");
		assertTrue(preparedMenu(player).findItem(R.id.mShare).isVisible());

		// a Lite build with one scene shared already: the Go Pro dialog instead of Share
		makeScene("beach");
		// Marks "beach" as already shared.
		Project.setSharedDetails("beach", new String[] {"a", "b", "c", "d"}, new String[] {"e", "f", "g", "h"}, "c", "ann");
		// Lite.isLite is static, so it is saved here and restored in finally so that other tests
		// see the original value.
		boolean wasLite = Lite.isLite;
		Lite.isLite = true;
		try {
			// Listing the projects sets howManySharedProjects, here 1, for beach.
			Project.getProjectsList(player);
			assertEquals(1, Project.howManySharedProjects);
			// With garden selected and one scene already shared in Lite, no activity starts and
			// the Go Pro dialog appears instead.
			shadowOf(player).clickMenuItem(R.id.mShare);
			idle();
			assertNull(shadowOf(player).getNextStartedActivity());
			assertEquals("Go Pro!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			// the shared scene itself still opens Share
			prefs.setGlobal("selectedProject", "beach");
			shadowOf(player).clickMenuItem(R.id.mShare);
			assertEquals(Share.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		} finally {
			Lite.isLite = wasLite;
		}
	}
}
