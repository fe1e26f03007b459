package com.valmetec.cvalgorithms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.PriorityQueue;

/**
 * Splits a picture into two zones from the user's strokes (a marker-based watershed), and moves
 * the depth of a zone nearer or further.
 */
public class CvSegmentation {

	// tints of zone 1 and zone 2 in the result picture
	static final int[] ZONE_TINTS = { Color.rgb(255, 64, 64), Color.rgb(64, 64, 255) };

	/**
	 * mask holds the strokes (opaque on transparent) at the picture's size; each separate stroke
	 * is a seed. Grows two zones from the first two seeds over the picture scaled to width x
	 * height, and writes at the picture's size: result (the picture tinted by zone), zoneNMask
	 * (zone N white on transparent) and zoneNDepth (the depth inside zone N, transparent
	 * elsewhere). Returns 0, -2 with fewer than two strokes, -1 when an input can't be read and
	 * -3 when an output can't be written.
	 */
	public static int doSegmentation(String image, String depth, String mask, String result, String zone1Mask, String zone2Mask, String zone1Depth, String zone2Depth, int width, int height) {
		Bitmap picture = BitmapFactory.decodeFile(image);
		Bitmap depthMap = BitmapFactory.decodeFile(depth);
		Bitmap strokes = BitmapFactory.decodeFile(mask);
		if (picture == null || depthMap == null || strokes == null) {
			return -1;
		}

		// seeds at the watershed's size: each opaque stroke pixel marks the cell it falls in
		// (shrinking), and each cell whose corner falls on an opaque pixel is marked (enlarging)
		int maskWidth = strokes.getWidth();
		int maskHeight = strokes.getHeight();
		int[] maskPixels = new int[maskWidth * maskHeight];
		strokes.getPixels(maskPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
		boolean[] marked = new boolean[width * height];
		for (int y = 0; y < maskHeight; y++) {
			for (int x = 0; x < maskWidth; x++) {
				if (Color.alpha(maskPixels[y * maskWidth + x]) > 127) {
					marked[(y * height / maskHeight) * width + x * width / maskWidth] = true;
				}
			}
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (Color.alpha(maskPixels[(y * maskHeight / height) * maskWidth + x * maskWidth / width]) > 127) {
					marked[y * width + x] = true;
				}
			}
		}
		int[] labels = labelSeeds(marked, width, height);
		if (labels == null) {
			return -2;
		}

		int[] colours = new int[width * height];
		Bitmap.createScaledBitmap(picture, width, height, true).getPixels(colours, 0, width, 0, 0, width, height);
		watershed(colours, labels, width, height);

		// back at the picture's size
		int pictureWidth = picture.getWidth();
		int pictureHeight = picture.getHeight();
		int[] pictureColours = new int[pictureWidth * pictureHeight];
		picture.getPixels(pictureColours, 0, pictureWidth, 0, 0, pictureWidth, pictureHeight);
		int[] depths = CvLDI.readGrey(depthMap, pictureWidth, pictureHeight);
		int[] tinted = new int[pictureColours.length];
		int[][] zoneMasks = new int[2][pictureColours.length];
		int[][] zoneDepths = new int[2][pictureColours.length];
		for (int y = 0; y < pictureHeight; y++) {
			for (int x = 0; x < pictureWidth; x++) {
				int i = y * pictureWidth + x;
				int zone = labels[(y * height / pictureHeight) * width + x * width / pictureWidth] - 1;
				tinted[i] = halfway(pictureColours[i], ZONE_TINTS[zone]);
				zoneMasks[zone][i] = Color.WHITE;
				zoneDepths[zone][i] = CvLDI.grey(depths[i]);
			}
		}
		boolean written = CvLDI.write(tinted, pictureWidth, pictureHeight, result)
				&& CvLDI.write(zoneMasks[0], pictureWidth, pictureHeight, zone1Mask)
				&& CvLDI.write(zoneMasks[1], pictureWidth, pictureHeight, zone2Mask)
				&& CvLDI.write(zoneDepths[0], pictureWidth, pictureHeight, zone1Depth)
				&& CvLDI.write(zoneDepths[1], pictureWidth, pictureHeight, zone2Depth);
		return written ? 0 : -3;
	}

	/**
	 * Shifts the depth inside the zone (the opaque part of zoneMask) by (progress - 128) / 128 of
	 * the full scale, 128 leaving it unchanged, clamped to 0..255, and writes depth back.
	 */
	public static void modifyDepthImage(String depth, String zoneMask, int progress) {
		Bitmap depthMap = BitmapFactory.decodeFile(depth);
		Bitmap zone = BitmapFactory.decodeFile(zoneMask);
		if (depthMap == null || zone == null) {
			return;
		}
		int width = depthMap.getWidth();
		int height = depthMap.getHeight();
		int[] depths = CvLDI.readGrey(depthMap, width, height);
		int zoneWidth = zone.getWidth();
		int zoneHeight = zone.getHeight();
		int[] zonePixels = new int[zoneWidth * zoneHeight];
		zone.getPixels(zonePixels, 0, zoneWidth, 0, 0, zoneWidth, zoneHeight);

		int offset = Math.round((progress - 128) * 255f / 128f);
		int[] shifted = new int[depths.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int d = depths[i];
				// the zone mask is at the picture's size, the depth map may be smaller
				if (Color.alpha(zonePixels[(y * zoneHeight / height) * zoneWidth + x * zoneWidth / width]) > 127) {
					d = Math.max(0, Math.min(255, d + offset));
				}
				shifted[i] = CvLDI.grey(d);
			}
		}
		CvLDI.write(shifted, width, height, depth);
	}

	// Labels the marked pixels by connected stroke (8-neighbours), in reading order; keeps the
	// first two (labels 1 and 2, others 0), or gives null when there are fewer than two.
	static int[] labelSeeds(boolean[] marked, int width, int height) {
		int[] labels = new int[marked.length];
		int[] stack = new int[marked.length];
		int found = 0;
		for (int start = 0; start < marked.length && found < 2; start++) {
			if (!marked[start] || labels[start] != 0) {
				continue;
			}
			found++;
			int top = 0;
			stack[top++] = start;
			labels[start] = found;
			while (top > 0) {
				int i = stack[--top];
				int x = i % width, y = i / width;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int nx = x + dx, ny = y + dy;
						if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
							continue;
						}
						int j = ny * width + nx;
						if (marked[j] && labels[j] == 0) {
							labels[j] = found;
							stack[top++] = j;
						}
					}
				}
			}
		}
		return found < 2 ? null : labels;
	}

	// Marker-based watershed: from the labelled seeds, the unlabelled pixel nearest in colour to a
	// labelled neighbour is always taken next, and gets that neighbour's label, until every pixel
	// has one. Queue entries pack colour distance, label and pixel index, smallest first.
	static void watershed(int[] colours, int[] labels, int width, int height) {
		PriorityQueue<Long> queue = new PriorityQueue<Long>();
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] != 0) {
				pushNeighbours(queue, colours, labels, i, width, height);
			}
		}
		while (!queue.isEmpty()) {
			long entry = queue.poll();
			int i = (int) (entry & 0xFFFFFFFFL);
			if (labels[i] != 0) {
				continue;
			}
			labels[i] = (int) ((entry >> 32) & 3);
			pushNeighbours(queue, colours, labels, i, width, height);
		}
	}

	private static void pushNeighbours(PriorityQueue<Long> queue, int[] colours, int[] labels, int i, int width, int height) {
		int x = i % width, y = i / width;
		int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
		for (int[] step : steps) {
			int nx = x + step[0], ny = y + step[1];
			if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
				continue;
			}
			int j = ny * width + nx;
			if (labels[j] == 0) {
				long distance = Math.abs(Color.red(colours[i]) - Color.red(colours[j]))
						+ Math.abs(Color.green(colours[i]) - Color.green(colours[j]))
						+ Math.abs(Color.blue(colours[i]) - Color.blue(colours[j]));
				queue.add((distance << 34) | ((long) labels[i] << 32) | j);
			}
		}
	}

	// the colour halfway between a picture's colour and a tint
	static int halfway(int colour, int tint) {
		return Color.rgb((Color.red(colour) + Color.red(tint)) / 2, (Color.green(colour) + Color.green(tint)) / 2,
				(Color.blue(colour) + Color.blue(tint)) / 2);
	}
}
