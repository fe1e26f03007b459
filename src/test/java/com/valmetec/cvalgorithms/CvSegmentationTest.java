/*
 * Tests CvSegmentation with files in a temporary folder. doSegmentation splits a 60x40 picture
 * into two zones from white strokes on a transparent mask. It writes a tinted result picture plus
 * a mask and a depth map for each zone. modifyDepthImage shifts one zone of a half-size depth map
 * in place by an amount set by a value centred on 128. Pictures are built and saved with
 * CvLDITest's helpers.
 */
package com.valmetec.cvalgorithms;

import static com.valmetec.cvalgorithms.CvLDITest.picture;
import static com.valmetec.cvalgorithms.CvLDITest.save;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CvSegmentationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	Bitmap read(String name) {
		return BitmapFactory.decodeFile(path(name));
	}

	// strokes as FixDepth's finger view leaves them: opaque white lines on transparent, 60x40
	void strokes(int[]... lines) throws Exception {
		// The mask has the picture's size, 60x40, while the depth maps in these tests are half
		// that, 30x20.
		Bitmap mask = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStrokeWidth(3);
		for (int[] l : lines) {
			// Each int[] is one line {x0, y0, x1, y1} drawn 3 pixels wide; each call rewrites
			// mask.png from scratch, so strokes never carry over.
			new Canvas(mask).drawLine(l[0], l[1], l[2], l[3], p);
		}
		save(mask, new File(tmp.getRoot(), "mask.png"));
	}

	int segment() {
		// Arguments in order: picture, depth, stroke mask, result picture, the two zone masks and
		// the two zone depths, then two numbers passed as given.
		return CvSegmentation.doSegmentation(path("left.jpg"), path("depth.png"), path("mask.png"), path("seg.png"),
				path("z1mask.png"), path("z2mask.png"), path("z1depth.png"), path("z2depth.png"), 30, 20);
	}

	@Test
	public void twoStrokesGiveTheSquareAndTheRest() throws Exception {
		save(picture(60, 40, Color.rgb(30, 60, 200), 20, 10, 20, Color.YELLOW), new File(tmp.getRoot(), "left.jpg"));
		// depth at half size: 100 around, 200 on the square
		save(picture(30, 20, Color.rgb(100, 100, 100), 10, 5, 10, Color.rgb(200, 200, 200)), new File(tmp.getRoot(), "depth.png"));
		// the stroke outside (near the top) comes first in reading order: zone 1
		strokes(new int[] { 5, 3, 55, 3 }, new int[] { 24, 20, 36, 20 });
		// Success is 0.
		assertEquals(0, segment());

		Bitmap zone1 = read("z1mask.png"), zone2 = read("z2mask.png");
		Bitmap depth1 = read("z1depth.png"), depth2 = read("z2depth.png");
		assertEquals(60, zone1.getWidth());
		assertEquals(40, read("seg.png").getHeight());
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 60; x++) {
				// each pixel in exactly one zone
				assertEquals(255, Color.alpha(zone1.getPixel(x, y)) + Color.alpha(zone2.getPixel(x, y)));
				// The yellow square spans x 20..39, y 10..29. inside trims two pixels off each
				// edge and outside keeps two pixels clear, leaving the blurred border unchecked.
				boolean inside = x >= 22 && x < 38 && y >= 12 && y < 28;
				boolean outside = x < 18 || x >= 42 || y < 8 || y >= 32;
				if (inside) {
					// A zone mask is opaque white on its own pixels, and the other zone's depth
					// map is 0 (transparent black) there, so each zone depth holds only its zone.
					// Its values (200, 100) are read at full size from the half-size map.
					assertEquals(Color.WHITE, zone2.getPixel(x, y));
					assertEquals(0, depth1.getPixel(x, y));
					assertEquals(200, Color.red(depth2.getPixel(x, y)), 3);
				}
				if (outside) {
					assertEquals(Color.WHITE, zone1.getPixel(x, y));
					assertEquals(100, Color.red(depth1.getPixel(x, y)), 3);
					assertEquals(0, depth2.getPixel(x, y));
				}
			}
		}
		// the result picture tints the zones apart
		assertNotEquals(read("seg.png").getPixel(5, 5), read("left.jpg").getPixel(5, 5));

		// A single stroke is not enough to make two zones; the call returns -2.
		strokes(new int[] { 24, 20, 36, 20 });
		assertEquals(-2, segment());
	}

	@Test
	public void modifyDepthImageMovesTheZoneOnly() throws Exception {
		// depth 30x20: 60 on the left, 250 in a square there, 128 on the right
		Bitmap depth = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		// Depth 30x20: 60 on x 0..14, 128 on x 15..29, and 250 on the square x 2..5, y 2..5.
		new Canvas(depth).drawColor(Color.rgb(60, 60, 60));
		Paint p = new Paint();
		p.setColor(Color.rgb(128, 128, 128));
		new Canvas(depth).drawRect(15, 0, 30, 20, p);
		p.setColor(Color.rgb(250, 250, 250));
		new Canvas(depth).drawRect(2, 2, 6, 6, p);
		save(depth, new File(tmp.getRoot(), "depth.png"));
		// zone mask at the picture's size (60x40): the left half
		Bitmap zone = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		p.setColor(Color.WHITE);
		// The zone covers x 0..29 of the 60-wide picture, which lands on x 0..14 of the 30-wide
		// depth: exactly the part at 60.
		new Canvas(zone).drawRect(0, 0, 30, 40, p);
		save(zone, new File(tmp.getRoot(), "zone.png"));

		// 128 is the neutral value: 60 stays 60.
		CvSegmentation.modifyDepthImage(path("depth.png"), path("zone.png"), 128);
		assertEquals(60, Color.red(read("depth.png").getPixel(10, 10)));

		// The file is overwritten in place, so each call starts from the last one's result.
		CvSegmentation.modifyDepthImage(path("depth.png"), path("zone.png"), 192);
		Bitmap moved = read("depth.png");
		assertEquals(30, moved.getWidth());
		// 192 adds 128 (60 becomes 188). The 250 square is capped at 255, and the right half,
		// outside the zone, keeps 128.
		assertEquals(60 + 128, Color.red(moved.getPixel(10, 10)));
		assertEquals(255, Color.red(moved.getPixel(3, 3)));
		assertEquals(128, Color.red(moved.getPixel(20, 10)));

		// Going from 188, the value 0 pulls the zone down past zero and it is clamped to 0; the
		// right half still stays 128.
		CvSegmentation.modifyDepthImage(path("depth.png"), path("zone.png"), 0);
		assertEquals(0, Color.red(read("depth.png").getPixel(10, 10)));
		assertEquals(128, Color.red(read("depth.png").getPixel(20, 10)));
	}
}
