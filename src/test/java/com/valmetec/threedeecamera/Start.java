package com.valmetec.threedeecamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valmetec.stubs.AlbumServer;
import com.valmetec.stubs.DepthServer;
import com.valmetec.threedeecamera.httpinterface.HttpInterface;
import com.valmetec.threedeecamera.httpinterface.RetrieveServer;
import com.valmetec.threedeecamera.tools.Picasa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the launcher, SelectProject, in Robolectric with the depth
 * server and album service stand-ins of stubs/ on loopback ports and the app's server settings
 * pointed at them, then writes the first screen to target/start-screen.png.
 * Left out of the test run by the pom; run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Both servers are started and the app's URLs set before the launcher is built, because its
	 * server lookup begins at launch.
	 */
	@Test
	public void start() throws Exception {
		DepthServer depthServer = new DepthServer();
		depthServer.start();
		RetrieveServer.relay_url = depthServer.relayUrl();
		AlbumServer albumServer = new AlbumServer();
		albumServer.start();
		Picasa.GOOGLE_CLIENT_LOGIN_URI = albumServer.loginUrl();
		Picasa.PICASA_FEED_URI = albumServer.feedUrl();

		SelectProject launcher = Robolectric.buildActivity(SelectProject.class).setup().get();
		// the server lookup runs in the background: give it up to 10 s
		for (int i = 0; i < 100 && HttpInterface.server_urls == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs anything posted after the last poll.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Servers found: " + (HttpInterface.server_urls == null ? "none" : HttpInterface.server_urls[0]));

		View screen = launcher.getWindow().getDecorView();
		// The decor view must be laid out: createBitmap throws on a zero size.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("First screen written to " + png.getAbsolutePath());

		// Servers are stopped only after the screenshot is written.
		albumServer.stop();
		depthServer.stop();
	}
}
