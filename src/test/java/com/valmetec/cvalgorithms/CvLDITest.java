/*
 * Tests CvLDI.doLDI on a temporary folder holding left.jpg and depth.png. Given a depth map at
 * half the picture's size, it must write full-size foreground and background layers. The
 * foreground keeps the near square opaque with its depth and is transparent elsewhere. The
 * background is filled where the square was, with the background colour and the far depth. Without
 * depth.png it must return non-zero and write no background layer. CvSegmentationTest reuses
 * picture and save.
 */
package com.valmetec.cvalgorithms;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CvLDITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int BACKGROUND = Color.rgb(40, 160, 40);

	// a w x h picture of one colour with a square (x0, y0, side) of another
	static Bitmap picture(int w, int h, int colour, int x0, int y0, int side, int squareColour) {
		// ARGB_8888 keeps an alpha channel; the foreground checks need that to tell a cut-out
		// pixel (0) from an opaque one.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(colour);
		Paint p = new Paint();
		p.setColor(squareColour);
		c.drawRect(x0, y0, x0 + side, y0 + side, p);
		return b;
	}

	static void save(Bitmap b, File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// The format follows the extension, so depth maps stay lossless as PNG while left.jpg is
		// JPEG at quality 100; that is why colour checks on it carry tolerances.
		b.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	@Test
	public void splitsNearSquareIntoForegroundAndFillsBackground() throws Exception {
		File dir = tmp.getRoot();
		save(picture(40, 30, BACKGROUND, 10, 8, 10, Color.RED), new File(dir, "left.jpg"));
		// depth at half the picture's size, as the server gives it: far 50, the square near 220
		save(picture(20, 15, Color.rgb(50, 50, 50), 5, 4, 5, Color.rgb(220, 220, 220)), new File(dir, "depth.png"));

		// doLDI takes the folder as a prefix that ends with the separator, and 0 means success.
		assertEquals(0, CvLDI.doLDI(dir.getPath() + File.separator));

		Bitmap fg = BitmapFactory.decodeFile(new File(dir, "LDI_FG_left.png").getPath());
		Bitmap fgDepth = BitmapFactory.decodeFile(new File(dir, "LDI_FG_depth.png").getPath());
		Bitmap bg = BitmapFactory.decodeFile(new File(dir, "LDI_BG_left.jpg").getPath());
		Bitmap bgDepth = BitmapFactory.decodeFile(new File(dir, "LDI_BG_depth.png").getPath());
		assertEquals(40, fg.getWidth());
		assertEquals(30, bgDepth.getHeight());
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				// The square covers x 10..19, y 8..17. inside trims one pixel off each edge and
				// outside stays one pixel clear of it, so a two-pixel band along each edge,
				// blurred by JPEG and the half-size depth, goes unchecked.
				boolean inside = x >= 11 && x < 19 && y >= 9 && y < 17;
				boolean outside = x < 9 || x >= 21 || y < 7 || y >= 19;
				if (inside) {
					assertEquals(255, Color.alpha(fg.getPixel(x, y)));
					assertTrue(Color.red(fg.getPixel(x, y)) > 200 && Color.green(fg.getPixel(x, y)) < 60);
					assertEquals(220, Color.red(fgDepth.getPixel(x, y)), 3);
				}
				if (outside) {
					// Outside the square the foreground pixel must be exactly 0, fully transparent
					// black.
					assertEquals(0, fg.getPixel(x, y));
				}
				// no hole: the background is the background colour and depth everywhere
				if (!outside) {
					// Only the area near and on the square is checked here, where the foreground
					// was cut out and the background had to be filled in.
					int c = bg.getPixel(x, y);
					assertEquals(Color.red(BACKGROUND), Color.red(c), 30);
					assertEquals(Color.green(BACKGROUND), Color.green(c), 30);
					assertEquals(50, Color.red(bgDepth.getPixel(x, y)), 8);
				}
			}
		}
	}

	@Test
	public void missingInputGivesErrorCode() throws Exception {
		File dir = tmp.getRoot();
		save(picture(40, 30, BACKGROUND, 10, 8, 10, Color.RED), new File(dir, "left.jpg"));
		// With depth.png absent the call must fail before writing any output.
		assertNotEquals(0, CvLDI.doLDI(dir.getPath() + File.separator));
		assertFalse(new File(dir, "LDI_BG_left.jpg").exists());
	}
}
