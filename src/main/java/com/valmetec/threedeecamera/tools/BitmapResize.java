/*
 * Scales bitmaps so they fit size bounds while keeping their aspect ratio. The normalizeBitmapSize
 * overloads fill in defaults and pass down to the five-argument version, which sizes through
 * getNormalizedSize. getThumbnail picks a decode sample size with getBestInSampleSize, reads the
 * file through ReadWrite, then force-resizes the result. init must run before dpToPixels, since
 * that uses the shared static display metrics.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.valmetec.genericcode.Log;

public class BitmapResize {
	private static final float MAX_WIDTH = 700;
	private static final float MAX_HEIGHT = 550;

	/**
	 * Stays null until init is called; dpToPixels depends on it.
	 */
	static DisplayMetrics displayMetrics;
	private static int thumbnailSize = 100;

	public static void init(Activity activity) {
		displayMetrics = activity.getResources().getDisplayMetrics();
	}

	public static Bitmap uploadedBitmapSize(Bitmap img) {
		return normalizeBitmapSize(img, Constants.uploadedSize, Constants.uploadedSize, true);
	}

	public static Bitmap storedBitmapSize(Bitmap img) {
		return normalizeBitmapSize(img, Constants.storedSize, Constants.storedSize, true);
	}

	public static Bitmap normalizeBitmapSize(Bitmap img, int normalized_width, int normalized_height) {
		return normalizeBitmapSize(img, normalized_width, normalized_height, true);
	}

	public static Bitmap normalizeBitmapSize(Bitmap img, int normalized_width, int normalized_height, boolean bicubic) {
		return normalizeBitmapSize(img, normalized_width, normalized_height, bicubic, false);
	}

	public static Bitmap normalizeBitmapSize(Bitmap img, int normalized_width, int normalized_height, boolean bicubic, boolean forceResize) {

		// Without forceResize this only shrinks, so an image already within both bounds comes back
		// unchanged; with forceResize a small image is enlarged to the bounds.
		if (img.getWidth() > normalized_width || img.getHeight() > normalized_height || forceResize) {
			int resized_image_width = getNormalizedSize(img.getWidth(), img.getHeight(), normalized_width, normalized_height)[0];
			int resized_image_height = getNormalizedSize(img.getWidth(), img.getHeight(), normalized_width, normalized_height)[1];
			img = Bitmap.createScaledBitmap(img, resized_image_width, resized_image_height, bicubic);
		}

		return img;
	}

	/**
	 * The longer side is set to its bound and the other side keeps the aspect ratio, rounded down
	 * but at least 1.
	 * A square takes the height branch. For 800x600 into 400x400 the result is 400x300.
	 */
	public static int[] getNormalizedSize(int width, int height, int normalized_width, int normalized_height) {
		int[] normalizedSize = new int[2];
		if (height < width) {
			normalizedSize[0] = normalized_width;
			normalizedSize[1] = Math.max(1, (int) Math.floor(height * (normalized_width * 1.0 / width)));
		}
		else {
			normalizedSize[1] = normalized_height;
			normalizedSize[0] = Math.max(1, (int) Math.floor(width * (normalized_height * 1.0 / height)));
		}
		return normalizedSize;
	}
	public static int getBestInSampleSize(int pictureWidth, int pictureHeight, int targetSize) {
		int inSampleSize = 1;
		// Counts up while both sides still exceed the target. For 2000x1500 with target 200, the
		// loop stops at 8 because 1500/8 is 187.
		while (pictureWidth / inSampleSize > targetSize && pictureHeight / inSampleSize > targetSize) {
			++inSampleSize;
		}

		if (inSampleSize > 1) {
			// Steps back one so at least one side stays above the target: 7 gives 285x214.
			--inSampleSize;
		}

		Log.v("BITMAPRESIZE", "Decided that best inSampleSize was " + inSampleSize + " and then pictures would have width=" + pictureWidth / inSampleSize + " and height=" + pictureHeight / inSampleSize);

		// Even when no subsampling was found, a side over 1000 still gets halved.
		if (inSampleSize == 1 && (pictureWidth > 1000 || pictureHeight > 1000))
			return 2;
		else
			return inSampleSize;
	}

	public static Bitmap getThumbnail(String filePath) {
		return getThumbnail(filePath, "left.jpg");

	}

	public static Bitmap getThumbnail(String filePath, String whichImage) {

		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// The sample size comes from the stored size constant, not the file's real dimensions,
		// with a target of twice the thumbnail size.
		bfo.inSampleSize = getBestInSampleSize(Constants.storedSize, Constants.storedSize, thumbnailSize * 2);

		bfo.outWidth = dpToPixels(thumbnailSize);
		bfo.outHeight = dpToPixels(thumbnailSize);

		Bitmap photo = ReadWrite.readImageFile(filePath, whichImage, bfo);
		Bitmap resized_photo = null;
		if (photo != null) {

			// forceResize makes the longer side exactly thumbnailSize, even for a smaller decoded
			// image.
			resized_photo = normalizeBitmapSize(photo, thumbnailSize, thumbnailSize, true, true);

		}
		// Null when the file could not be read.
		return resized_photo;
	}

	public static int dpToPixels(int dps) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, displayMetrics);
	}

	public static Bitmap resize(Bitmap bitmap) {
		// Takes the tighter of the two ratios. For 1400x550, min(0.5, 1.0) is 0.5, giving 700x275.
		float coef = Math.min(MAX_WIDTH / bitmap.getWidth(), MAX_HEIGHT / bitmap.getHeight());

		// Only a bitmap smaller than both bounds is returned as is; a coefficient of exactly 1
		// still goes through createScaledBitmap.
		if (coef > 1) {
			return bitmap;
		}

		return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * coef), (int) (bitmap.getHeight() * coef), true);
	}
}
