/*
 * End-to-end test of a two-picture scene against the stub DepthServer, which answers as both relay
 * and depth server. SelectProject finds the server through RetrieveServer. Project.recompute then
 * starts ComputeProject, and the test runs the main looper until that activity finishes. The depth
 * map must show the near square brighter than its surroundings. tearDown restores the static state
 * this changes: relay URL, server list and default exception handler.
 */
package com.valmetec.threedeecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmetec.stubs.DepthServer;
import com.valmetec.threedeecamera.httpinterface.HttpInterface;
import com.valmetec.threedeecamera.httpinterface.RetrieveServer;
import com.valmetec.threedeecamera.tools.Project;
import com.valmetec.threedeecamera.tools.ReadWrite;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DepthComputationTest {
	static final int W = 160, H = 120, X0 = 60, Y0 = 40, SIDE = 40, SHIFT = 8;
	DepthServer server = new DepthServer();
	String relay = RetrieveServer.relay_url;
	/**
	 * Saved before any activity runs, so tearDown can put the process-wide handler back for later
	 * tests.
	 */
	Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		server.stop();
		RetrieveServer.relay_url = relay;
		// null is the "no server found" value, so the next test must look servers up again.
		HttpInterface.server_urls = null;
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	// random grey blocks of 2x2 pixels, so that every block of the picture can be told apart
	static int[] texture(Random random) {
		int[] pixels = new int[W * H];
		for (int y = 0; y < H; y += 2)
			for (int x = 0; x < W; x += 2) {
				// Multiplying by 0x010101 copies the grey level into red, green and blue, and the
				// OR makes it opaque: 7 gives 0xff070707. Each value fills a 2x2 block, so W and H
				// must be even.
				int grey = 0xff000000 | random.nextInt(256) * 0x010101;
				pixels[y * W + x] = pixels[y * W + x + 1] = pixels[(y + 1) * W + x] = pixels[(y + 1) * W + x + 1] = grey;
			}
		return pixels;
	}

	static void idle() throws InterruptedException {
		// idle runs what is queued on the main thread; the sleep gives the app's background
		// threads and the server time to move on.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
	}

	@Test
	public void twoPictureSceneIsComputedByTheDepthServer() throws Exception {
		// The static state is reset so a ComputeProject left over from another test does not
		// change where this one starts.
		ComputeProject.state = ComputeProject.STATE_INIT;
		server.start();
		RetrieveServer.relay_url = server.relayUrl();
		SelectProject select = Robolectric.buildActivity(SelectProject.class).setup().get();
		// Up to 300 rounds of at least 100 ms for SelectProject to fill server_urls.
		for (int i = 0; i < 300 && HttpInterface.server_urls == null; i++)
			idle();
		assertArrayEquals(new String[] {server.baseUrl()}, HttpInterface.server_urls);

		// the right eye sees the near square shifted to the left, the far background in place
		Random random = new Random(3);
		// Seed 3 makes both pictures the same on every run; the square's texture comes from a
		// second draw, so it differs from the background behind it.
		int[] left = texture(random), square = texture(random), right = left.clone();
		for (int y = Y0; y < Y0 + SIDE; y++)
			for (int x = X0; x < X0 + SIDE; x++) {
				left[y * W + x] = square[y * W + x];
				// The right picture holds the square SHIFT pixels further left: left x 60 appears
				// at right x 52. This disparity is what marks the square as near.
				right[y * W + x - SHIFT] = square[y * W + x];
			}
		ReadWrite.writeImageFile("scene", "left.jpg", Bitmap.createBitmap(left, W, H, Bitmap.Config.ARGB_8888));
		ReadWrite.writeImageFile("scene", "right.jpg", Bitmap.createBitmap(right, W, H, Bitmap.Config.ARGB_8888));
		// Without a depth map the project counts as incomplete.
		assertFalse(new Project("scene", "scene").isComplete());

		assertTrue(Project.recompute(select, "scene"));
		Intent intent = shadowOf(select).getNextStartedActivity();
		assertEquals(ComputeProject.class.getName(), intent.getComponent().getClassName());
		ComputeProject compute = Robolectric.buildActivity(ComputeProject.class, intent).setup().get();
		TextView title = compute.findViewById(R.id.computeProjectText);
		Set<String> stages = new HashSet<String>();
		// the app waits 15 s before it first asks for the server's progress
		for (int i = 0; i < 600 && !compute.isFinishing(); i++) {
			// Every title shown while polling is recorded, so the test can check the server stage
			// was passed through, not only the end.
			idle();
			stages.add(title.getText().toString());
		}
		assertTrue(compute.isFinishing());
		assertTrue(stages.toString(), stages.contains("Server is computing scene depth"));
		assertEquals("Scene computed", title.getText().toString());
		assertEquals(100, ((ProgressBar) compute.findViewById(R.id.computeProjectProgressBar)).getProgress());
		assertEquals(0, SelectProject.currentlyConstructing);
		assertTrue(new Project("scene", "scene").isComplete());

		// nearer is brighter: the square stands out from the background around it
		Bitmap depth = BitmapFactory.decodeFile(ReadWrite.getImageFilePath("scene", "depth.png", true));
		long inside = 0, outside = 0;
		int nIn = 0, nOut = 0;
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int v = depth.getPixel(x, y) & 0xff;
				// inside trims 6 pixels off each edge of the square (x 66..93, y 46..73). outside
				// stays 12 pixels away, plus SHIFT on the left, where the right picture's copy of
				// the square reaches x 52.
				if (x >= X0 + 6 && x < X0 + SIDE - 6 && y >= Y0 + 6 && y < Y0 + SIDE - 6) {
					inside += v;
					nIn++;
				} else if (x < X0 - SHIFT - 12 || x >= X0 + SIDE + 12 || y < Y0 - 12 || y >= Y0 + SIDE + 12) {
					outside += v;
					nOut++;
				}
			}
		// The averages are integer divisions, and the square must be brighter by more than 50 grey
		// levels; the message shows both averages on failure.
		assertTrue(inside / nIn + " vs " + outside / nOut, inside / nIn > outside / nOut + 50);
	}
}
