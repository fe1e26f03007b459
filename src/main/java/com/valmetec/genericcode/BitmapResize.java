package com.valmetec.genericcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

public class BitmapResize {

	/**
	 * Filled by init(); until it runs, dpToPixels_using_displayMetrics returns its input unchanged
	 * and the other helpers see zero density and size.
	 */
	static DisplayMetrics displayMetrics = null;
	static float displayDensity;
	static int displayWidth = 0;
	static int displayHeight = 0;

	public static void init(Context context) {
		displayMetrics = context.getResources().getDisplayMetrics();
		if(displayMetrics==null) {
			Log.e("BITMAPRESIZE", "null displayMetrics during BitmapResize.init()");
		}
		// A null displayMetrics is only logged above, so this line still throws in that case.
		displayDensity = displayMetrics.density;
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;

	}



	public static Bitmap normalizeBitmapSize(Bitmap img, int normalized_width, int normalized_height) {
		return normalizeBitmapSize(img, normalized_width, normalized_height, true);
	}
	public static Bitmap normalizeBitmapSize(Bitmap img, int normalized_width, int normalized_height, boolean bicubic)  {
		return normalizeBitmapSize(img, normalized_width, normalized_height, bicubic, false);
	}
	public static Bitmap normalizeBitmapSize(Bitmap img, int normalized_width, int normalized_height, boolean bicubic,boolean forceResize) {

		Bitmap resized_drawing = null;
		// Downscales when either side exceeds its bound; smaller images come back as the same
		// instance unless forceResize, which can also upscale.
		if(img.getWidth() > normalized_width || img.getHeight() > normalized_height || forceResize) {
			int resized_image_width = getNormalizedSize(img.getWidth(), img.getHeight(), normalized_width, normalized_height)[0];
			int resized_image_height = getNormalizedSize(img.getWidth(), img.getHeight(), normalized_width, normalized_height)[1];
			resized_drawing = Bitmap.createScaledBitmap(img, resized_image_width, resized_image_height, bicubic);
		}
		else {
			resized_drawing = img;
		}
		return resized_drawing;
	}

	/**
	 * get the size to which a picture of width 'width' and height 'height'
	 * should be resized to fit in a space of width 'normalized_width' and height
	 * 'normalized_height' when keeping aspect ratio
	 *
	 * @param width
	 * @param height
	 * @param normalized_width
	 * @param normalized_height
	 * @return int[2]
	 */
	public static int[] getNormalizedSize(int width, int height, int normalized_width, int normalized_height) {
		int[] normalizedSize = new int[2];
		// Takes the tighter of the two scale factors so both sides fit. Example: 1000x500 into
		// 400x400 gives min(0.4, 0.8) = 0.4, so 400x200.
		double factor = Math.min((normalized_width * 1.0) / (width * 1.0), (normalized_height * 1.0) / (height * 1.0));
		// Flooring keeps the result within the bounds; a very thin image keeps at least 1 pixel
		// on its short side.
		normalizedSize[0] = Math.max(1, (int) Math.floor(width * factor));
		normalizedSize[1] = Math.max(1, (int) Math.floor(height * factor));
		return normalizedSize;
	}

	public static int getBestInSampleSize(int pictureWidth, int pictureHeight, int targetSize) {
		int inSampleSize = 1;
		// Stops as soon as either side divided by the sample size is no longer above targetSize.
		while(pictureWidth / inSampleSize> targetSize && pictureHeight / inSampleSize > targetSize) {
			inSampleSize++;
		}

		// Example: 4000x3000 with target 1000 stops at 3 (1333x1000), steps back to 2, giving
		// 2000x1500.
		if(inSampleSize > 1) inSampleSize--; // step back to the last size that still stays above the target
		Log.v("BITMAPRESIZE", "Given target picture width=" + pictureWidth + ", height=" + pictureHeight
				+ ", decided that best inSampleSize was " + inSampleSize
				+ " and then pictures would have width=" + (pictureWidth/inSampleSize)
				+ " and height=" + (pictureHeight/inSampleSize));
		return inSampleSize;
	}


	public static int dpToPixels_using_displayMetrics(int dps) {
		if(displayMetrics==null) {
			Log.e("BITMAPRESIZE", "null displayMetrics");
		}
		else {
			dps = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, displayMetrics);
		}
		return dps;
	}
	/**
	 * Rounds to nearest, while the TypedValue variant truncates, so the two can differ by one
	 * pixel.
	 */
	public static int dpToPixels(int dps) {
		return Math.round(dps * displayDensity);
	}

	public static int getOptimalImageSizeForScreen() {
		// twice the largest screen dimension
		int optimalSize = Math.max(displayWidth, displayHeight) * 2;
		Log.v("BITMAPRESIZE", "optimal image Size for this screen is " + optimalSize);
		return optimalSize;
	}


	private static final float MAX_WIDTH = 700;
	private static final float MAX_HEIGHT = 550;


	public static Bitmap resize(Bitmap bitmap) {
		//min(image_width/width, image_height/height, 1.0)  
		float coef =Math.min(MAX_WIDTH/bitmap.getWidth(), MAX_HEIGHT/bitmap.getHeight());
		
		
		// Returns the same instance when the image already fits inside 700x550; a coefficient of
		// exactly 1 still creates a copy.
		if (coef>1f) {
			return bitmap;
		}
			
		return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*coef), (int)(bitmap.getHeight()*coef), true);
	}
}
