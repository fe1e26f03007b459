/*
 * Shows the images of the project named by the "selectedProject" preference in a horizontal
 * gallery. init tries each suffix in Constants.allSuffixes and packs the images it finds into the
 * front of two parallel arrays. The adapter serves only those first count entries, each scaled to
 * almost the full screen width. Tapping an item shows its suffix in a toast.
 */
package com.valmetec.threedeecamera;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.ReadWrite;

/**
 * Gallery of the images of the selected project.
 */
public class ProjectGallery extends Activity {


	String name[];
	Bitmap bitmap[];
	int count;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projectgallery);
		
		// gather images available in current project
		init();

		Gallery  gallery = (Gallery) findViewById(R.id.projectgallery);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				Toast.makeText(ProjectGallery.this, "" + name[position], Toast.LENGTH_SHORT).show();
		}
		});
	}

	void init() {
		Preferences prefs = new Preferences(this);

		// images displayed in current project	
		String prefix = prefs.getGlobal("selectedProject");
		int i =0;
		int max_count = Constants.allSuffixes.length;
		bitmap = new Bitmap[max_count];
		name = new String[max_count];

		// i advances only when a bitmap was read, so the next suffix reuses the slot of a missing
		// image. Afterwards the first count entries of both arrays hold non-null image and suffix
		// pairs, and later slots are ignored.
		for (String suffix:Constants.allSuffixes) {
			bitmap[i] = ReadWrite.readImageFile(prefix, suffix);
			name[i] = suffix;
			if (bitmap[i] != null) {
				i++;
			}
		}
		count = i;
	}

	private class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			// The item background comes from the theme's galleryItemBackground attribute, or 0 if
			// it is unset. The TypedArray is recycled once it has been read.
			TypedArray attr = mContext.obtainStyledAttributes(R.styleable.ProjectGallery);
			mGalleryItemBackground = attr.getResourceId(
					R.styleable.ProjectGallery_android_galleryItemBackground, 0);
			attr.recycle();
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			ImageView i = new ImageView(mContext);

			i.setImageBitmap(bitmap[position]);
			
			Display display = getWindowManager().getDefaultDisplay();
			// Width is the screen width minus 20, and height keeps the image's aspect ratio. On a
			// 480-pixel screen, an 800x600 image becomes 460 wide and floor(600*460/800)=345 high.
			int crude_width_approximation = display.getWidth()-20;
			int new_height = (int) Math.floor(bitmap[position].getHeight()*(1.0*crude_width_approximation/bitmap[position].getWidth()));
			i.setLayoutParams(new Gallery.LayoutParams(crude_width_approximation, new_height));
													
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setBackgroundResource(mGalleryItemBackground);


			return i;
		}
	}

}
