/*
 * Tests server discovery and the HTTP client against a local DepthServer. AppControl.init looks up
 * servers through RetrieveServer.relay_url, and the outcome shows in HttpInterface.server_urls,
 * RetrieveServer.offlineMode, toasts and alerts; running AsyncDepthMap afterwards shows which
 * server error that outcome produces. tearDown puts back these statics and the default exception
 * handler, since every test in the JVM shares them.
 */
package com.valmetec.threedeecamera.httpinterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.valmetec.stubs.DepthServer;
import com.valmetec.threedeecamera.tools.AppControl;
import com.valmetec.threedeecamera.tools.AsyncDepthMap;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RetrieveServerTest {
	DepthServer server = new DepthServer();
	/**
	 * Read when the instance is built, before any test changes it, so tearDown can restore it.
	 */
	String relay = RetrieveServer.relay_url;
	/**
	 * Restored in tearDown so that a handler installed during a test does not outlive it.
	 */
	Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
	Activity activity;

	@Before
	public void setUp() throws Exception {
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		RetrieveServer.relay_url = relay;
		RetrieveServer.offlineMode = false;
		HttpInterface.server_urls = null;
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of idling plus 100 ms, about 30 s, so that posted toasts and dialogs
		// can appear.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	// the address of a loopback port that nothing listens on
	static String deadServer() throws Exception {
		// Port 0 lets the system pick a free port; once the socket closes nothing listens there,
		// so connections to it are refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		return "http://127.0.0.1:" + closed.getLocalPort() + "/";
	}

	static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Joins title and message as "Title: message", so a single startsWith can check both.
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	@Test
	public void noRelayLeavesTheAppOfflineAndComputingShowsTheServerError() throws Exception {
		RetrieveServer.relay_url = deadServer() + "showurl";
		AppControl.init(activity);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("No server found"));
		assertNull(HttpInterface.server_urls);
		// A lookup that finds no server leaves offline mode off, unlike the denied version in the
		// next test.
		assertFalse(RetrieveServer.offlineMode);

		// run() is called directly on the test thread, so its alert is showing when the next line
		// reads it.
		new AsyncDepthMap(activity, "scene").run();
		assertTrue(latestAlert(), latestAlert().startsWith("Server error: Can't generate scene"));
	}

	@Test
	public void deniedVersionSetsOfflineMode() throws Exception {
		RetrieveServer.relay_url = server.relayUrl();
		// The app's own versionName is denied, so the server answers that this version is
		// outdated.
		server.deniedVersions.add(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
		AppControl.init(activity);
		waitFor(() -> RetrieveServer.offlineMode);
		assertTrue(latestAlert().startsWith("Outdated!"));
		assertNull(HttpInterface.server_urls);

		new AsyncDepthMap(activity, "scene").run();
		assertTrue(latestAlert(), latestAlert().startsWith("Server error: Application is in offline mode"));
	}

	@Test
	public void refusedUploadAndServerLoad() throws Exception {
		HttpInterface.server_urls = new String[] {server.baseUrl()};
		File notAPicture = File.createTempFile("upload", ".jpg");
		FileWriter writer = new FileWriter(notAPicture);
		writer.write("not a picture");
		writer.close();
		HttpInterface http = new HttpInterface();
		// The server refuses the text file posing as pictures, and process then returns an empty
		// string.
		assertEquals("", http.process("tvl1", new String[] {notAPicture.getPath(), notAPicture.getPath()}, 0));
		notAPicture.delete();

		// an idle server takes the job; none answering is -1
		assertEquals(0, http.checkLoad(0));
		HttpInterface.server_urls = new String[] {deadServer()};
		assertEquals(-1, http.checkLoad(0));
	}
}
