package com.valmetec.threedeecamera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.valmetec.cvalgorithms.CvSegmentation;
import com.valmetec.genericcode.BitmapResize;
import com.valmetec.genericcode.FingerView;
import com.valmetec.genericcode.FingerViewCallbacks;
import com.valmetec.genericcode.Log;
import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.tools.BugReport;
import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.Project;
import com.valmetec.threedeecamera.tools.ReadWrite;

import java.io.File;

public class FixDepth extends Activity {

	public String prefix;

	public Bitmap currentDepthMap;
	public Bitmap currentlyShownBitmap;
	public Bitmap leftImage;
	public Bitmap segmentationImage;
	public Paint screenPaint;
	public Paint originalPaint;

	public FingerView fingerView;
	public ProgressBar workingIcon;
	public TextView statusBar;
	public LinearLayout mainLinearLayout;
	public LinearLayout[] buttonsLinearLayouts;

	public int size_step = 10;

	private int button_size_landscape = 100; // in dp
	private int button_size_portrait = 48; // in dp

	private static final String PREFERENCES_TUTORIAL = "tutorial.fixdepth";
	private static final String PREFERENCE_TUTORIAL_SEEN = "tutorial.fixdepth.seen";

	private static final String STATUS_DEFAULT_MESSAGE = "Edit depth information yourself. Start by selecting a zone: draw two lines, one clearly inside, the other clearly outside of the zone (don't go near the edges of the zones).";
	public static String STATUS_ERROR_MESSAGE = "Could not delimit zones: you need to draw a line inside the object, and another line outside the object.";
	public boolean dontInit = false;
	public LinearLayout seekbarsLayout = null;
	private boolean helpSliderOpened = false;
	
	// once we fix their depth, depending on its value, the zones will be displays closer or further
	// we use the progress bars for that
	private SeekBar mSeekBarDepth;
	private SeekBar mSeekBarDepth2;
	int progressZone1;
	int progressZone2;
	Bitmap zone1MaskThumbnail;
	Bitmap zone2MaskThumbnail;
	Bitmap zone1DepthThumbnail;
	Bitmap zone2DepthThumbnail;
	
	// this can change, if user edits the zones with his finger we need to restore to the right thing
	WhichBitmap currentlyShowing; // depthmap or leftimage
	Button buttonSwitchBitmaps;
	SlidingDrawer helpDrawer;

	public int WATERSHED_MAX_PICTURE_SIZE = 500; // will be resized to this size if larger

	enum WhichBitmap {
		DEPTHMAP, LEFTIMAGE
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setting dontInit lets a caller skip all loading and UI setup.
		if (!dontInit) {
			init();
			initUI();
			handleButtons();
		}
	}

	public void init() {
		this.screenPaint = this.initPaint(Color.WHITE);
		this.originalPaint = this.initPaint(Color.WHITE);

		Preferences prefs = new Preferences(this);
		this.prefix = prefs.getGlobal("selectedProject");
		this.currentDepthMap = ReadWrite.readImageFile(this.prefix, "depth.png");
		this.leftImage = ReadWrite.readImageFile(this.prefix, "left.jpg");
		
		// When no depth map exists, an empty one is written to disk and read back.
		if (this.currentDepthMap == null) {
			Log.e("FIXDEPTH", "null depthmap (prefix=" + this.prefix + "), recreating it");
			MainMenu.createEmptyDepthMap(this.prefix);
			this.currentDepthMap = ReadWrite.readImageFile(this.prefix, "depth.png");
		} else {
			segmentationImage=null;
		}
	}// end init

	private void initUI() {
		setContentView(R.layout.fixdepth);

		this.fingerView = (FingerView) findViewById(R.id.FingerView);
		this.buttonSwitchBitmaps = (Button) findViewById(R.id.bShowOriginal);
		this.workingIcon = (ProgressBar) findViewById(R.id.fixDepthRotatingLoader);
		this.statusBar = (TextView) findViewById(R.id.fixDepthStatusBar);
		this.mainLinearLayout = (LinearLayout) findViewById(R.id.mainFingerPaintLinearLayout);
		this.buttonsLinearLayouts = new LinearLayout[] { (LinearLayout) findViewById(R.id.fingerPaintButtonsLinearLayout) };
		this.seekbarsLayout = (LinearLayout) findViewById(R.id.depthBarLayout);
		this.seekbarsLayout.setVisibility(View.INVISIBLE);

		this.workingIcon.setVisibility(View.GONE);
		this.statusBar.setText(STATUS_DEFAULT_MESSAGE);

		// A layout failure here is logged and the screen still opens with the default orientation.
		try {
			this.setGoodButtonsOrientation(this.getResources().getConfiguration().orientation);
		} catch (Exception e) {
			Log.e("FIXDEPTH", "Exception during trying to set good buttons orientation: " + e.getMessage());
		}

		FingerViewCallbacks callbacks = new FingerViewCallbacks() {
			public void actionUp() {
				FixDepth.this.refreshSegmentation();
			}

			public void log(String level, String msg) {
				if (level.contentEquals("v"))
					Log.v("FINGERVIEW", msg);
				else
					Log.e("FINGERVIEW", msg);
			}
		};

		// Without a left image, the finger view is left uninitialized.
		if (this.leftImage != null) {
			this.fingerView.init(this, callbacks, this.leftImage.getWidth(), this.leftImage.getHeight());
		} else {
			Log.e("FIXDEPTH", "leftImage was null during initUi");
		}

		if (ReadWrite.imageFileExists(this.prefix, "right.jpg")) {
			this.switchBitmap(WhichBitmap.DEPTHMAP, true);
		} else {
			this.switchBitmap(WhichBitmap.LEFTIMAGE, true);
		}

		// -------- insert tutorial & help drawer ---------

		// callbacks for the drawer (help panel)
		helpDrawer = (SlidingDrawer) findViewById(R.id.FixDepthSlidingDrawer);
		final TextView buttonHelpDrawer = (TextView) findViewById(R.id.drawerHandle);
		helpDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				helpSliderOpened = true;
				buttonHelpDrawer.setText("Close help");
				statusBar.setText("");
			}
		});
		helpDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				helpSliderOpened = false;
				buttonHelpDrawer.setText("Help");
				statusBar.setText(STATUS_DEFAULT_MESSAGE);
			}
		});

		// open the help panel once, the first time the user lands here
		SharedPreferences settings = getSharedPreferences(PREFERENCES_TUTORIAL, MODE_PRIVATE);
		// The seen flag is reset whenever a first start is simulated, so the help opens again.
		if (Constants.simulateFirstStart)
			settings.edit().putBoolean(PREFERENCE_TUTORIAL_SEEN, false).commit();

		if (!settings.getBoolean(PREFERENCE_TUTORIAL_SEEN, false)) {
			// The flag is saved before the drawer opens, so the help opens automatically only
			// once.
			settings.edit().putBoolean(PREFERENCE_TUTORIAL_SEEN, true).commit();
			helpDrawer.animateOpen();
		}

	}// end initUI

	Paint initPaint(int color) {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(false);
		mPaint.setDither(false);
		mPaint.setFilterBitmap(false);
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// The stroke width follows size_step, in pixels.
		mPaint.setStrokeWidth(this.size_step);
		return mPaint;
	}

	// Shows the chosen bitmap in the finger view (updates it, keeping the drawing)
	private void switchBitmap(WhichBitmap switchBitmap) {
		switchBitmap(switchBitmap, false);
	}

	private void switchBitmap(WhichBitmap switchBitmap, boolean firstInit) {
		if (switchBitmap == WhichBitmap.DEPTHMAP) {
			this.currentlyShownBitmap = this.currentDepthMap;
			this.currentlyShowing = WhichBitmap.DEPTHMAP;
			this.buttonSwitchBitmaps.setText("Show picture");
		} else {
			// For the picture, the segmentation result is shown if one exists and the left image
			// otherwise.
			if(segmentationImage == null)
				this.currentlyShownBitmap = this.leftImage;
			else
				this.currentlyShownBitmap = this.segmentationImage;
			this.currentlyShowing = WhichBitmap.LEFTIMAGE;
			this.buttonSwitchBitmaps.setText("Show depth");
		}

		// A first init sets up the finger view and attaches the stroke paints; later calls only
		// swap the displayed bitmap and keep what was drawn.
		if (firstInit) {
			this.fingerView.initBitmap(this.currentlyShownBitmap);
			this.fingerView.screenTouch.paint = screenPaint;
			this.fingerView.originalTouch.paint = originalPaint;
		} else {
			this.fingerView.updateBitmap(this.currentlyShownBitmap);
		}
	}

	private void handleButtons() {
		this.buttonSwitchBitmaps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (FixDepth.this.currentlyShowing == WhichBitmap.DEPTHMAP) {
					// We were seeing the depth map, now it's the left image
					FixDepth.this.switchBitmap(WhichBitmap.LEFTIMAGE);
				} else {
					FixDepth.this.switchBitmap(WhichBitmap.DEPTHMAP);
				}
				// switchBitmap has already updated the view, so this second update repeats it with
				// the same bitmap.
				FixDepth.this.fingerView.updateBitmap(currentlyShownBitmap);
			}
		});

		Button butClear = (Button) findViewById(R.id.bClearSegmentation);
		butClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A first-init switch is used to reset the finger view with the left image,
				// dropping the strokes; nbUpSinceClear is then reset to 0.
				FixDepth.this.switchBitmap(WhichBitmap.LEFTIMAGE, true);
				FixDepth.this.fingerView.nbUpSinceClear = 0;
				FixDepth.this.segmentationImage=null; // mask
				// After the mask is cleared, the view is refreshed so it shows the plain left
				// image.
				FixDepth.this.switchBitmap(WhichBitmap.LEFTIMAGE); // refresh
			}
		});

		Button butRecomputeLDI = (Button) findViewById(R.id.bRecomputeLDI);
		butRecomputeLDI.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Project.recomputeLDIs(FixDepth.this, FixDepth.this.prefix);
			}
		});

		// button to switch between moving boundaries and moving/zooming on image (button changes label)
		final Button butMoveZoom = (Button) findViewById(R.id.bMoveZoom);
		butMoveZoom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (FixDepth.this.fingerView.moveZoom) {
					butMoveZoom.setText("Move/Zoom");
					FixDepth.this.fingerView.moveZoom = false;
				} else {
					butMoveZoom.setText("Draw zones");
					FixDepth.this.fingerView.moveZoom = true;
				}
			}
		});

		// button to finish and apply the changes
		final Button bApplyZone1 = (Button) findViewById(R.id.bFixDepthApplyZone1);
		final Button bApplyZone2 = (Button) findViewById(R.id.bFixDepthApplyZone2);

		bApplyZone1.setOnClickListener(getApplyZoneButton(1, "segmentation1mask.png"));
		bApplyZone2.setOnClickListener(getApplyZoneButton(2, "segmentation2mask.png"));

	}

	View.OnClickListener getApplyZoneButton(final int zoneId, final String maskStr) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				String depthMapStr = ReadWrite.getImageFilePath(FixDepth.this.prefix, "depth.png", false);
				String prefixStr = ReadWrite.getPrefixDirString(FixDepth.this.prefix) + File.separator;
				String zoneStr = prefixStr + maskStr;
				// progressZone1 and progressZone2 follow the seek bars: the neutral 128 that
				// modifyZones sets, then the user's drags.
				int progress = zoneId == 1 ? progressZone1 : progressZone2;
				CvSegmentation.modifyDepthImage(depthMapStr, zoneStr, progress);
				
				// now we have to refresh the depthmap, in the view only if it is the one shown
				currentDepthMap = ReadWrite.readImageFile(prefix, "depth.png");
				switchBitmap(currentlyShowing);
				refreshSegmentation();
			}
		};
	}

	boolean doingSegmentation = false;
	public void refreshSegmentation() {
		// Only one segmentation task runs at a time; touches that end while one is running are
		// ignored rather than queued.
		if(!doingSegmentation) {
			new AsyncRefreshSegmentation().execute();
			// The flag is set after execute() is called, but both run on the UI thread, and
			// onPostExecute also runs there, so it cannot clear the flag in between.
			doingSegmentation=true;
		}
	}

	private class AsyncRefreshSegmentation extends AsyncTask<Void, Void, Void> {
		Bitmap drawing;
		Bitmap segmentation; // the result read back, kept only on success
		/**
		 * Stays -1 if doSegmentation throws, so onPostExecute treats that as a failure.
		 */
		int retCode = -1; // return code of JNI code
		
		protected void onPreExecute() {

			if (FixDepth.this.fingerView == null)
				Log.e("FIXDEPTH", "null fingerview!");
			else if (FixDepth.this.fingerView.getDrawing() == null)
				Log.e("FIXDEPTH", "null fingerview bitmap!");

			drawing = FixDepth.this.fingerView.getDrawing();
			// Cleared before computing so that switching to the picture during the run shows the
			// left image and not a stale segmentation.
			FixDepth.this.segmentationImage = null;
			FixDepth.this.workingIcon.setVisibility(View.VISIBLE);
			FixDepth.this.statusBar.setText("Computing zones, please wait...");
			// Blocks drawing while the native code works on the saved mask, so the drawing and its
			// result stay in step; onPostExecute re-enables it in every outcome.
			FixDepth.this.fingerView.canTouch = false; // while computing, can't touch the finger view
			if(FixDepth.this.seekbarsLayout!=null) {
				FixDepth.this.seekbarsLayout.setVisibility(View.INVISIBLE);
			}

		}// end onPreExecute

		protected Void doInBackground(Void... params) {
			String prefixStr = ReadWrite.getPrefixDirString(FixDepth.this.prefix) + File.separator;
			String imageStr = ReadWrite.getImageFilePath(FixDepth.this.prefix, "left.jpg", false);
			String depthStr = ReadWrite.getImageFilePath(FixDepth.this.prefix, "depth.png", false);
			String maskStr = prefixStr + "mask.png";
			// The user's strokes are written to mask.png first because the native segmentation
			// reads its input from files and not from the bitmap.
			ReadWrite.writeImageFile(FixDepth.this.prefix, "mask.png", drawing);
			String resultStr = prefixStr + "segmentation.png";
			String zone1MaskStr = prefixStr + "segmentation1mask.png";
			String zone2MaskStr = prefixStr + "segmentation2mask.png";
			String zone1DepthStr = prefixStr + "segmentation1depth.png";
			String zone2DepthStr = prefixStr + "segmentation2depth.png";

			// The watershed runs on a copy no larger than WATERSHED_MAX_PICTURE_SIZE on each side;
			// the normalized size is computed twice, once per index.
			int segmentation_width = BitmapResize.getNormalizedSize(leftImage.getWidth(), leftImage.getHeight(), WATERSHED_MAX_PICTURE_SIZE, WATERSHED_MAX_PICTURE_SIZE)[0];
			int segmentation_height = BitmapResize.getNormalizedSize(leftImage.getWidth(), leftImage.getHeight(), WATERSHED_MAX_PICTURE_SIZE, WATERSHED_MAX_PICTURE_SIZE)[1];

			try {
				retCode = CvSegmentation.doSegmentation(imageStr, depthStr, maskStr, resultStr, zone1MaskStr, zone2MaskStr, zone1DepthStr, zone2DepthStr, segmentation_width, segmentation_height);
			} catch (Exception e) {
				Log.e("FIXDEPTH", "Exception during JNI segmentation computation:" + e.getMessage());
				BugReport.bugReportJNI(FixDepth.this, e.toString());
			}

			// Read back even on failure; onPostExecute keeps it only when retCode is 0 and the
			// file decoded to a bitmap.
			segmentation = ReadWrite.readImageFile(FixDepth.this.prefix, "segmentation.png");
			// get mask thumbnails
			zone1MaskThumbnail = ReadWrite.getThumbnail(prefix, "segmentation1mask.png");
			zone2MaskThumbnail = ReadWrite.getThumbnail(prefix, "segmentation2mask.png");
			zone1DepthThumbnail = ReadWrite.getThumbnail(prefix, "segmentation1depth.png");
			zone2DepthThumbnail = ReadWrite.getThumbnail(prefix, "segmentation2depth.png");

			return null;
		}

		protected void onPostExecute(Void result) {
			FixDepth.this.workingIcon.setVisibility(View.GONE);
			FixDepth.this.fingerView.canTouch = true;
			doingSegmentation = false;
			
			// -2 gets its own message; other non-zero codes, including the initial -1 when the
			// native call throws, are reported as unknown errors.
			if (retCode != 0) {
				if (retCode == -2) { // clean error message
					FixDepth.this.statusBar.setText(STATUS_ERROR_MESSAGE);
				} else {
					FixDepth.this.statusBar.setText("Unknown segmentation error.");
				}
			} else if (segmentation == null) {
					Log.e("FIXDEPTH", "null result segmentation");
					FixDepth.this.statusBar.setText("Unknown segmentation error.");
	
				} else { // success
					FixDepth.this.segmentationImage = segmentation;
					FixDepth.this.statusBar.setText("Adjust the depth of selected zones.");
	
					FixDepth.this.fingerView.updateBitmap(FixDepth.this.segmentationImage);
					// The zone controls are only filled in and shown once initUI has found the
					// seek bar layout.
					if(FixDepth.this.seekbarsLayout!=null) {
						modifyZones(zone1MaskThumbnail, zone2MaskThumbnail, zone1DepthThumbnail, zone2DepthThumbnail);
						// now we will display the layout with options (bring zones closer or further)
						FixDepth.this.seekbarsLayout.setVisibility(View.VISIBLE);
					}
				}
		}// end onPostExecute

	}// end subclass

	// change thumbnails and seekbar callbacks for zones according to new segmentation layout
	void modifyZones(Bitmap zone1MaskThumbnail, Bitmap zone2MaskThumbnail, Bitmap zone1DepthThumbnail, Bitmap zone2DepthThumbnail) {
		final ImageView zone1 = (ImageView) findViewById(R.id.bFixDepthZone1);
		if(zone1MaskThumbnail!=null)
			zone1.setImageBitmap(zone1MaskThumbnail);

		final ImageView zone2 = (ImageView) findViewById(R.id.bFixDepthZone2);
		if(zone2MaskThumbnail!=null)
			zone2.setImageBitmap(zone2MaskThumbnail);

		fingerView.initZone(1, zone1DepthThumbnail);
		fingerView.initZone(2, zone2DepthThumbnail);
		
		mSeekBarDepth = (SeekBar) findViewById(R.id.seekBarDepth1);
		mSeekBarDepth.setMax(255);
		// The midpoint 128 is the neutral value that the zone offset formula maps to 0, so a fresh
		// segmentation starts with no visible shift.
		mSeekBarDepth.setProgress(128); // no change to its depth
		progressZone1 = 128;
		mSeekBarDepth.setOnSeekBarChangeListener(getSeekBarListener(1, "segmentation1mask.png"));
		
		mSeekBarDepth2 = (SeekBar) findViewById(R.id.seekBarDepth2);
		mSeekBarDepth2.setMax(255);
		mSeekBarDepth2.setProgress(128); // no change to its depth
		progressZone2 = 128;
		mSeekBarDepth2.setOnSeekBarChangeListener(getSeekBarListener(2, "segmentation2mask.png"));

	}

	private SeekBar.OnSeekBarChangeListener getSeekBarListener(final int zoneId, final String maskStr) {
		return new SeekBar.OnSeekBarChangeListener() {
			WhichBitmap rememberWhich;

			public void onStartTrackingTouch(SeekBar seekBar) {
				// when the user starts a depth change, we show the depth and let the finger view
				// draw the zones
				rememberWhich = currentlyShowing;// copy current state
				switchBitmap(WhichBitmap.DEPTHMAP);
				fingerView.drawZones = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// when done modifying the depth we restore to actual state
				switchBitmap(rememberWhich);
				fingerView.drawZones = false;
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// we set progress so the area gets more close to the camera, or further
				// only the display changes here; the depth map is modified when the zone is applied
				if (fromUser) { // only if value was not set programmatically
					if(zoneId==1) {
						progressZone1=progress;
						// Maps progress 0..255 onto a zone offset of about -1..+1: 128 gives 0,
						// 0 gives -1 and 255 gives 0.9921875.
						fingerView.updateZone(1,(progress-128)/128f);
					}
					else {
						progressZone2=progress;
						fingerView.updateZone(2,(progress-128)/128f);						
					}
						
				}
			}
		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The whole layout is rebuilt for the new orientation; the loaded bitmaps are kept, and
		// the button listeners are set again on the new views.
		initUI();
		handleButtons();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the help drawer first if it is open, and only otherwise leaves the activity.
		if(helpSliderOpened)
			helpDrawer.animateClose();
		else
			super.onBackPressed();
	}
	
	public void setGoodButtonsOrientation(int o) {
		// In portrait, the image and the buttons are stacked, with the buttons in one row; in
		// landscape, they sit side by side, with the buttons in one column.
		this.mainLinearLayout.setOrientation((o == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL));

		for (LinearLayout buttonlayout : this.buttonsLinearLayouts) {
			buttonlayout.setOrientation((o == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL));

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonlayout.getLayoutParams();
			if (o == Configuration.ORIENTATION_PORTRAIT) {
				// The button strip fills the width and takes a fixed height in portrait; in
				// landscape it fills the height and takes a fixed width, both sizes in dp.
				layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
				layoutParams.height = BitmapResize.dpToPixels(this.button_size_portrait);
			} else {
				layoutParams.height = LinearLayout.LayoutParams.FILL_PARENT;
				layoutParams.width = BitmapResize.dpToPixels(this.button_size_landscape);
			}

			buttonlayout.setLayoutParams(layoutParams);
		}
	}

}// end class
