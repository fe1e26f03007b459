package com.valmetec.cvalgorithms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileOutputStream;

/**
 * Layered depth image: splits a picture and its depth map into a near layer (foreground) and a
 * far layer (background) whose holes are filled, so the player can move around the near part.
 * Depth maps are 8-bit grey, 255 being the nearest.
 */
public class CvLDI {

	// width in pixels of the edge around the near part that the background fills as well
	static final int EDGE = 2;

	/**
	 * Reads dir's left.jpg and depth.png (dir ends with a separator) and writes LDI_FG_left.png,
	 * LDI_FG_depth.png, LDI_BG_left.jpg and LDI_BG_depth.png at the left picture's size.
	 * Returns 0, -1 when an input is missing or unreadable, -3 when an output can't be written.
	 */
	public static int doLDI(String dir) {
		Bitmap left = BitmapFactory.decodeFile(dir + "left.jpg");
		Bitmap depthMap = BitmapFactory.decodeFile(dir + "depth.png");
		if (left == null || depthMap == null) {
			return -1;
		}
		int width = left.getWidth();
		int height = left.getHeight();
		int[] colours = new int[width * height];
		left.getPixels(colours, 0, width, 0, 0, width, height);
		int[] depth = readGrey(depthMap, width, height);

		// near part: depths above the threshold that best splits the histogram in two
		int threshold = otsuThreshold(depth);
		boolean[] near = new boolean[depth.length];
		for (int i = 0; i < depth.length; i++) {
			near[i] = depth[i] > threshold;
		}
		// the background's hole is a little wider than the near part, so the edge pixels where
		// near and far colours and depths mix are filled too
		boolean[] far = new boolean[depth.length];
		for (int i = 0; i < depth.length; i++) {
			far[i] = !nearby(near, i, width, height, EDGE);
		}

		int[] fgLeft = new int[colours.length];
		int[] fgDepth = new int[colours.length];
		int[] bgLeft = new int[colours.length];
		int[] bgDepth = new int[colours.length];
		for (int i = 0; i < colours.length; i++) {
			// transparent black outside the near part (the player blends premultiplied colours)
			fgLeft[i] = near[i] ? colours[i] | 0xFF000000 : 0;
			fgDepth[i] = grey(depth[i]);
			bgLeft[i] = colours[i] | 0xFF000000;
			bgDepth[i] = grey(depth[i]);
		}
		// the foreground sheet keeps the near depth where it is transparent, so its edges don't
		// stretch towards the background; the background gets its hole filled from around it
		fillFromKnown(fgDepth, near, width, height);
		fillFromKnown(bgLeft, far, width, height);
		fillFromKnown(bgDepth, far, width, height);

		boolean written = write(fgLeft, width, height, dir + "LDI_FG_left.png")
				&& write(fgDepth, width, height, dir + "LDI_FG_depth.png")
				&& write(bgLeft, width, height, dir + "LDI_BG_left.jpg")
				&& write(bgDepth, width, height, dir + "LDI_BG_depth.png");
		return written ? 0 : -3;
	}

	// Otsu's threshold: the value t that maximises the between-class variance of [0..t] and
	// [t+1..255]; 255 (nothing near) when all the depths are the same
	static int otsuThreshold(int[] depth) {
		long[] histogram = new long[256];
		long sum = 0;
		for (int d : depth) {
			histogram[d]++;
			sum += d;
		}
		long total = depth.length;
		long countLow = 0;
		long sumLow = 0;
		double bestVariance = 0;
		int best = 255;
		for (int t = 0; t < 255; t++) {
			countLow += histogram[t];
			sumLow += t * histogram[t];
			long countHigh = total - countLow;
			if (countLow == 0 || countHigh == 0) {
				continue;
			}
			double meanLow = sumLow / (double) countLow;
			double meanHigh = (sum - sumLow) / (double) countHigh;
			double variance = countLow * (double) countHigh * (meanLow - meanHigh) * (meanLow - meanHigh);
			if (variance > bestVariance) {
				bestVariance = variance;
				best = t;
			}
		}
		return best;
	}

	// Fills every pixel not known with the mean colour of its known neighbours, growing out
	// from the known pixels ring by ring (breadth first); with no known pixel nothing changes.
	static void fillFromKnown(int[] pixels, boolean[] knownIn, int width, int height) {
		boolean[] known = knownIn.clone();
		boolean[] queued = knownIn.clone();
		int[] queue = new int[pixels.length];
		int head = 0, tail = 0;
		for (int i = 0; i < pixels.length; i++) {
			if (!known[i] && nearby(known, i, width, height, 1)) {
				queue[tail++] = i;
				queued[i] = true;
			}
		}
		while (head < tail) {
			int i = queue[head++];
			int x = i % width, y = i / width;
			int r = 0, g = 0, b = 0, n = 0;
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					int nx = x + dx, ny = y + dy;
					if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
						continue;
					}
					int j = ny * width + nx;
					if (known[j]) {
						r += Color.red(pixels[j]);
						g += Color.green(pixels[j]);
						b += Color.blue(pixels[j]);
						n++;
					} else if (!queued[j]) {
						queue[tail++] = j;
						queued[j] = true;
					}
				}
			}
			pixels[i] = Color.rgb(r / n, g / n, b / n);
			known[i] = true;
		}
	}

	// whether a pixel within distance pixels of i (a square around it) is set
	private static boolean nearby(boolean[] set, int i, int width, int height, int distance) {
		int x = i % width, y = i / width;
		for (int dy = -distance; dy <= distance; dy++) {
			for (int dx = -distance; dx <= distance; dx++) {
				int nx = x + dx, ny = y + dy;
				if (nx >= 0 && ny >= 0 && nx < width && ny < height && set[ny * width + nx]) {
					return true;
				}
			}
		}
		return false;
	}

	// grey levels (mean of red, green and blue, as the player reads them) of a depth map
	// scaled to width x height
	static int[] readGrey(Bitmap depthMap, int width, int height) {
		Bitmap scaled = Bitmap.createScaledBitmap(depthMap, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			pixels[i] = Math.round((Color.red(c) + Color.green(c) + Color.blue(c)) / 3f);
		}
		return pixels;
	}

	static int grey(int level) {
		return Color.rgb(level, level, level);
	}

	// writes ARGB pixels as PNG for .png names, JPEG otherwise (as ReadWrite does)
	static boolean write(int[] pixels, int width, int height, String path) {
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		try {
			FileOutputStream out = new FileOutputStream(path);
			boolean done = bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return done;
		} catch (Exception e) {
			return false;
		}
	}
}
