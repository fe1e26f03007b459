package com.valmetec.threedeecamera.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows project thumbnails read from storage off the UI thread, kept in memory by prefix.
 */
public class AsyncSDImageLoaderWithMemCache {
	/**
	 * Entries are never removed here, so the cache grows with every project shown.
	 */
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public void load(Context context, final String prefix, final ImageView imageView, int defaultResId) {
		// The view remembers which project it shows, so a recycled row drops older results.
		imageView.setTag(prefix);
		Bitmap cached = cache.get(prefix);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// The default stays until a thumbnail arrives, and for good when none can be read.
		imageView.setImageResource(defaultResId);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return ReadWrite.getThumbnail(prefix);
			}

			@Override
			protected void onPostExecute(Bitmap thumbnail) {
				// A missing thumbnail is not cached, so the next load reads storage again.
				if (thumbnail == null)
					return;
				cache.put(prefix, thumbnail);
				// The view may have been given another project while this one loaded.
				if (prefix.equals(imageView.getTag()))
					imageView.setImageBitmap(thumbnail);
			}
		}.execute();
	}
}
