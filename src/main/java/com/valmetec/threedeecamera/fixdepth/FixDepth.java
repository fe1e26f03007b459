/*
 * Lets the user correct a project's depth map by hand. Strokes drawn on the picture go, with the
 * left image and depth map, to a native segmentation that yields two zones, and each zone's depth
 * can then be set with a seek bar and written back into depth.png. The project folder comes from
 * the stored "selectedProject" preference, and all image exchange with the native code goes
 * through files in that folder. init loads the bitmaps before initUI builds the views and
 * handleButtons wires them, and rotation repeats the last two. Segmentation runs in a background
 * task behind a flag, so only one runs at a time, and its success reveals the zone thumbnails and
 * seek bars.
 */
package com.valmetec.threedeecamera.fixdepth;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.valmetec.cvalgorithms.CvSegmentation;
import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.tools.BitmapResize;
import com.valmetec.threedeecamera.tools.BugReport;
import com.valmetec.genericcode.Log;
import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.tools.Project;
import com.valmetec.threedeecamera.tools.ReadWrite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity whose fields hold the loaded bitmaps, which of them is on screen, and the last depth
 * value chosen for each zone; the listener callbacks and the background task all read and write
 * these fields.
 */
public class FixDepth extends Activity {

	private SeekBar mSeekBarDepth;
	private SeekBar mSeekBarDepth2;
	
	/**
	 * Drawing surface that supplies the stroke bitmap for segmentation and shows whichever bitmap
	 * switchBitmap selects.
	 */
	FingerView fingerView; // view with drawable fingerview
	Button buttonSwitchBitmaps;
	
	// etat du processus
	int progressZone1;
	/**
	 * Last seek bar values (0 to 255) for zones 1 and 2; they stay at the int default 0 until
	 * modifyZones first sets them to 128.
	 */
	int progressZone2;
	
	// drawing tools
	private Paint mPaint;

	Bitmap currentDepthMap; // depth.png
	Bitmap leftImage; // left.jpg
	
	enum WhichBitmap { DEPTHMAP, LEFTIMAGE };
	
	/**
	 * Tracks the mode rather than the exact bitmap: LEFTIMAGE may actually be showing
	 * segmentationImage.
	 */
	WhichBitmap currentlyShowing;
	Bitmap currentlyShownBitmap;
	
	/**
	 * Thumbnails built from segmentation1.png and segmentation2.png by the background task; the
	 * seek bar listeners pass them to fingerView.updateZone.
	 */
	Bitmap zone1Thumbnail;
	Bitmap zone2Thumbnail;
	TextView statusBar;
	/**
	 * Result of the last successful segmentation, or null; while set, it replaces the left image
	 * in picture mode.
	 */
	Bitmap segmentationImage;
	ImageView workingIcon;
	private String prefix;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    
	    // init must run first because initUI reads leftImage and prefix, and handleButtons needs
	    // the views that initUI looks up.
	    init();
	    initUI();
	    handleButtons();
	    
	}
	
	//size of paint default
	private int size_step = 10;

	//watershed max picture size
	private int  WATERSHED_MAX_PICTURE_SIZE = 500;
	
	//whether a segmentation is currently running
	boolean doingSegmentation = false;
	
	//taille boutons
	private int button_size = 70;
	
	void init() {
		
        mPaint = new Paint();

        mPaint.setAntiAlias(false);
        mPaint.setDither(false);
        mPaint.setFilterBitmap(false);
 
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width comes from size_step, so strokes are 10 pixels wide unless that field
        // changes.
        mPaint.setStrokeWidth( size_step );
  
		// get prefix of project
		Preferences preferences = new Preferences(FixDepth.this);
		// Every file path below is resolved from this project prefix.
		prefix = preferences.getGlobal("selectedProject");
		
		// get bitmap
		currentDepthMap = ReadWrite.readImageFile(prefix, "depth.png");
		leftImage = ReadWrite.readImageFile(prefix, "left.jpg");
		if (currentDepthMap == null) {
			Log.e("FIXDEPTH", "null depthmap (prefix=" + prefix + ")");
		} else {
			// Dropping any earlier segmentation makes picture mode start on the plain left image.
			segmentationImage = null;
		}
		
	}
	
	void initUI() {
		// init UI
        setContentView( R.layout.fixdepth );
        fingerView = (FingerView) findViewById(R.id.FingerView);
        buttonSwitchBitmaps = (Button) findViewById(R.id.bShowOriginal);
		workingIcon = (ImageView) findViewById(R.id.fixDepthRotatingLoader);
		statusBar = (TextView)findViewById(R.id.fixDepthStatusBar);
		
		// unshow depth seek bar, logo
		this.findViewById(R.id.depthBarLayout).setVisibility( View.INVISIBLE );
		workingIcon.setVisibility(View.GONE);
		// Status text is the only guidance the user gets; later steps overwrite it with progress
		// or error messages.
		statusBar.setText("Edit depth information yourself. Start by selecting a zone: draw two lines on the picture " +
				"to select the inside and the outside of the zone.");

		// buttons layout orientation
		setGoodButtonsOrientation(getResources().getConfiguration().orientation);

		// zoom
		fingerView.init(this, leftImage.getWidth(), leftImage.getHeight());

        // which image?
        if (ReadWrite.imageFileExists(prefix, "right.jpg")) {
        	// A project with right.jpg opens on the depth map; otherwise it opens on the left
        	// picture.
        	switchBitmap(WhichBitmap.DEPTHMAP, true);
        } else {
        	switchBitmap(WhichBitmap.LEFTIMAGE, true);
        }
        
        // drawer
        SlidingDrawer slidingDrawerHelp = (SlidingDrawer) findViewById(R.id.FixDepthSlidingDrawer);
        final TextView buttonHelpDrawer = (TextView) findViewById(R.id.drawerHandle);
        slidingDrawerHelp.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
            	buttonHelpDrawer.setText("Close help");
            }
        });
        slidingDrawerHelp.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
            	buttonHelpDrawer.setText("Help");
            }
        });

		
	}
	
	private void switchBitmap(WhichBitmap switchBitmap) {
		// Later switches only swap the shown bitmap through updateBitmap, keeping what the view
		// already holds.
		switchBitmap(switchBitmap, false);
	}
	
	/**
	 * With firstInit the bitmap goes through initBitmap together with the paint, as on first
	 * display; otherwise only updateBitmap is called.
	 */
	private void switchBitmap(WhichBitmap switchBitmap, boolean firstInit) {
		if (switchBitmap == WhichBitmap.DEPTHMAP) {
			currentlyShownBitmap = currentDepthMap;
			currentlyShowing = WhichBitmap.DEPTHMAP;
			// The button label names the other mode, the one a click will switch to.
			buttonSwitchBitmaps.setText("Show picture");
		} else {
			if (segmentationImage == null) {
				currentlyShownBitmap = leftImage;
			} else {
				currentlyShownBitmap = segmentationImage;
			}
			currentlyShowing = WhichBitmap.LEFTIMAGE;
			buttonSwitchBitmaps.setText("Show depth");
		}
		if (firstInit) {
			fingerView.initBitmap(currentlyShownBitmap, mPaint);
		} else {
			fingerView.updateBitmap(currentlyShownBitmap);
		}
	}
	
	private void handleButtons() {
		
        buttonSwitchBitmaps.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				if (currentlyShowing == WhichBitmap.DEPTHMAP) {
					switchBitmap(WhichBitmap.LEFTIMAGE);
				} else {
					switchBitmap(WhichBitmap.DEPTHMAP);
				}
				// switchBitmap has already called updateBitmap with the same bitmap, so this
				// repeats that update.
				fingerView.updateBitmap(currentlyShownBitmap);
			}
        });
        
        // clear segmentation
        Button butClear = (Button)findViewById(R.id.bClearSegmentation);
        butClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This runs before segmentationImage is cleared, so when a segmentation exists
				// initBitmap receives it; the second switchBitmap then shows the plain left image.
				switchBitmap(WhichBitmap.LEFTIMAGE, true);
    			// Resets the view's count kept since the last clear, so the next strokes are
    			// counted from zero.
    			fingerView.nbUpSinceClear = 0; // new lines
				segmentationImage = null;
				switchBitmap(WhichBitmap.LEFTIMAGE);
			}
		});
        
        // recompute LDI
        Button butRecomputeLDI = (Button)findViewById(R.id.bRecomputeLDI);
        butRecomputeLDI.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs with the current prefix on the UI thread; its work and results are handled
				// inside Project.
				Project.recomputeLDIs(FixDepth.this, prefix);
			}
		});
        
        // move/zoom
        final Button butMoveZoom = (Button)findViewById(R.id.bMoveZoom);
        butMoveZoom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag toggles between moving/zooming and drawing, and the label names the
				// mode a click will enter.
				if (fingerView.moveZoom) {
					butMoveZoom.setText("Move/Zoom");
					fingerView.moveZoom = false;
				}
				else {
					butMoveZoom.setText("Draw zones");
					fingerView.moveZoom = true;
				}
			}
		});
        
        // handle zone buttons
        Button bApplyZone1 = (Button)findViewById(R.id.bFixDepthApplyZone1);
        Button bApplyZone2 = (Button)findViewById(R.id.bFixDepthApplyZone2);
        // Each zone button is tied to its own mask file and, through zoneId, to its own stored
        // seek bar value.
        bApplyZone1.setOnClickListener(getApplyZoneButton(1, "segmentation1.png"));
        bApplyZone2.setOnClickListener(getApplyZoneButton(2, "segmentation2.png"));
        
	}
	
	/**
	 * Builds a click listener that applies one zone's stored depth to depth.png; zoneId 1 reads
	 * progressZone1, and any other id reads progressZone2.
	 */
	View.OnClickListener getApplyZoneButton(final int zoneId, final String maskStr) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// récupérer nom du fichier de la zone
	        	// récupérer le bitmap du depth
				// récupérer la valeur de la zone
				String depthMapStr = ReadWrite.getImageFilePath(prefix, "depth.png", false);
				// depth.png is both the input and the output of the native call.
				String prefixStr = ReadWrite.getPrefixDirString(prefix) + File.separator;
				String zoneStr = prefixStr + maskStr;
				int progress;
				if (zoneId == 1) {
					progress = progressZone1;
				} else {
					progress = progressZone2;
				}
				// Rewrites depth.png on disk using the zone mask and the last stored seek bar
				// value. The file is then read back, and the view shows it if the depth map is the
				// bitmap selected.
				CvSegmentation.modifyDepthImage(depthMapStr, zoneStr, progress);
				currentDepthMap = ReadWrite.readImageFile(prefix, "depth.png");
				// Re-selecting the current mode makes the freshly read depth map appear when depth
				// mode is on.
				switchBitmap(currentlyShowing);
			}
		};
	}
	
	/**
	 * Starts a segmentation only when none is running; calls made while one runs are dropped, not
	 * queued, and onPostExecute clears the flag.
	 */
	public void refreshSegmentation() {
		if (!doingSegmentation) {
			new AsyncRefreshSegmentation().execute();
			doingSegmentation = true;
		}
	}
	
	// display zone buttons and connect seekbars to them

	void modifyZones(Bitmap zone1Bitmap, Bitmap zone2Bitmap) {
		// zone 1
		ImageView zone1 = (ImageView)findViewById(R.id.bFixDepthZone1);
		// A null thumbnail leaves the image view as it was.
		if (zone1Bitmap != null) {
			zone1.setImageBitmap(zone1Bitmap);
		}
		// zone 2
		ImageView zone2 = (ImageView)findViewById(R.id.bFixDepthZone2);
		if (zone2Bitmap != null) {
			zone2.setImageBitmap(zone2Bitmap);
		}
        // zone 1
		mSeekBarDepth = (SeekBar) findViewById(R.id.seekBarDepth1);
		mSeekBarDepth.setMax(255);
        // Every successful segmentation resets both bars and stored values to the midpoint 128.
        mSeekBarDepth.setProgress(128);
        progressZone1 = 128;
        mSeekBarDepth.setOnSeekBarChangeListener( getSeekBarListener(1, "segmentation1.png") );
        
        // zone2
		mSeekBarDepth2 = (SeekBar) findViewById(R.id.seekBarDepth2);
		mSeekBarDepth2.setMax(255);
		mSeekBarDepth2.setProgress(128);
		progressZone2 = 128;
		mSeekBarDepth2.setOnSeekBarChangeListener( getSeekBarListener(2, "segmentation2.png") );
	}
	
	// handle seekbars
	private SeekBar.OnSeekBarChangeListener getSeekBarListener(final int zoneId, final String maskStr) {
		// Each call returns a separate listener instance, so each seek bar keeps its own
		// rememberWhich.
		return new SeekBar.OnSeekBarChangeListener() {

			// save state before showing to user
			WhichBitmap rememberWhich;
			
        	public void onStartTrackingTouch(SeekBar seekBar) {
        		// While the bar is dragged, the depth map is shown with zone drawing on; the
        		// earlier mode is restored when the drag ends.
        		rememberWhich = currentlyShowing;
				switchBitmap(WhichBitmap.DEPTHMAP);
				fingerView.drawZones = true;
        	}

        	public void onStopTrackingTouch(SeekBar seekBar) {
				switchBitmap(rememberWhich);
				fingerView.drawZones = false;
        	}

        	public void onProgressChanged(SeekBar seekBar, int progress,
        			boolean fromUser) {
        		if (fromUser) {
        			if (zoneId == 1) {
        				// The stored value is read only when an apply-zone button is pressed.
        				// modifyZones stores the 128 it sets; here only the user's changes are
        				// stored.
        				progressZone1 = progress;
        				// Maps 0..255 onto 0..1 (the factor is 1/255); for example 128 gives about
        				// 0.502 and 255 gives 1.0.
        				fingerView.updateZone(zone1Thumbnail, progress*0.003921569f);
        			} else {
        				progressZone2 = progress;
        				fingerView.updateZone(zone2Thumbnail, progress*0.003921569f);
        			}
        		}
        	}
        };

	}
	    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // The whole layout is rebuilt on rotation, so the zone thumbnails and seek bars are lost
	    // until the next segmentation, and the buttons of the new layout get their listeners
	    // again. The drawing is rebuilt through initBitmap, while fields such as
	    // segmentationImage are kept.
	    initUI();
	    // Listeners must be attached again because setContentView in initUI created new button
	    // views.
	    handleButtons();
	}

	void setGoodButtonsOrientation( int orientation ) {
		
		((LinearLayout)findViewById(R.id.mainFingerPaintLinearLayout)).setOrientation(orientation==Configuration.ORIENTATION_PORTRAIT?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
		((LinearLayout)findViewById(R.id.fingerPaintButtonsLinearLayout)).setOrientation(orientation==Configuration.ORIENTATION_PORTRAIT?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lParamsButtons = (LinearLayout.LayoutParams) ((LinearLayout)findViewById(R.id.fingerPaintButtonsLinearLayout)).getLayoutParams();
		if( orientation==Configuration.ORIENTATION_PORTRAIT ) {
			lParamsButtons.width = LinearLayout.LayoutParams.MATCH_PARENT;
			// The button strip is button_size dp thick (70 dp by default), converted to pixels and
			// spanning the other direction.
			lParamsButtons.height = BitmapResize.dpToPixels(button_size);
		} else {
			lParamsButtons.height = LinearLayout.LayoutParams.MATCH_PARENT;
			lParamsButtons.width = BitmapResize.dpToPixels(button_size);
		}
		((LinearLayout)findViewById(R.id.fingerPaintButtonsLinearLayout)).setLayoutParams(lParamsButtons);
		
	}
	
	/**
	 * Runs segmentation off the UI thread: onPreExecute takes the strokes and locks the UI,
	 * doInBackground writes the mask and calls the native code, and onPostExecute unlocks the UI
	 * and shows the result or an error.
	 */
	private class AsyncRefreshSegmentation extends AsyncTask<Void, Void, Void> {

		/**
		 * Starts at -1 so that a native call that throws is reported as an unknown error.
		 */
		int retCode = -1;
		Bitmap drawing;
		Bitmap segmentation; // the result read back, kept only on success
		@Override
		protected void onPreExecute() {
			if (fingerView == null) {
				Log.e("FIXDEPTH", "null fingerview!");
			} else if (fingerView.getDrawing() == null) {
				Log.e("FIXDEPTH", "null fingerview bitmap!");
			}
			// The stroke bitmap is taken on the UI thread, before the background step writes it
			// out as mask.png.
			drawing = fingerView.getDrawing();
            segmentationImage = null;
	        workingIcon.setVisibility(View.VISIBLE);
	        statusBar.setText("Computing zones, please wait...");
	        // Touch stays disabled and the seek bars stay hidden until onPostExecute.
	        fingerView.canTouch = false;
	        FixDepth.this.findViewById(R.id.depthBarLayout).setVisibility( View.INVISIBLE );
		}

		@Override
		protected Void doInBackground(Void... params) {
            // prepare string
            String prefixStr = ReadWrite.getPrefixDirString(prefix) + File.separator;
            String imageStr = ReadWrite.getImageFilePath(prefix, "left.jpg", false);
            String maskStr = prefixStr + "mask.png";
            // The native segmentation reads the strokes from this file, so it must be written
            // before the call.
            ReadWrite.writeImageFile(prefix, "mask.png", drawing);
            String resultStr = prefixStr + "segmentation.png";
            String zone1Str = prefixStr + "segmentation1.png";
            String zone2Str = prefixStr + "segmentation2.png";
        		
            // compute normalized size
            int segmentation_width = BitmapResize.getNormalizedSize(leftImage.getWidth(), leftImage.getHeight(), WATERSHED_MAX_PICTURE_SIZE, WATERSHED_MAX_PICTURE_SIZE)[0];
            // Both calls get the same arguments, and index 0 and index 1 of the result give the
            // processing width and height, with 500 as both limits.
            int segmentation_height = BitmapResize.getNormalizedSize(leftImage.getWidth(), leftImage.getHeight(), WATERSHED_MAX_PICTURE_SIZE, WATERSHED_MAX_PICTURE_SIZE)[1];
  
            // retrieve segmentation
            try {
            	// All inputs and outputs are passed as file paths; besides the two zone masks,
            	// per-zone depth files are also produced.
            	retCode = CvSegmentation.doSegmentation(imageStr, ReadWrite.getImageFilePath(prefix, "depth.png", false), maskStr, resultStr, zone1Str, zone2Str, prefixStr + "segmentation1depth.png", prefixStr + "segmentation2depth.png", segmentation_width, segmentation_height);
            }catch(Exception e) {
            	Log.e("ASYNCDEPTHMAP","Exception during JNI segmentation computation:" + e.getMessage());
            	// A failure is reported through BugReport as well as logged, and execution
            	// continues to the reads below.
            	BugReport.bugReportJNI(FixDepth.this, e.toString());
            }
            
            // These fields are written on the worker thread and read in onPostExecute, which
            // keeps the result only when retCode is 0. When the native call throws, retCode
            // stays -1.
            segmentation = ReadWrite.readImageFile(prefix, "segmentation.png");
			// These thumbnails are stored directly in activity fields, which modifyZones and the
			// seek bar listeners use later.
			zone1Thumbnail = BitmapResize.getThumbnail(prefix, "segmentation1.png");
			zone2Thumbnail = BitmapResize.getThumbnail(prefix, "segmentation2.png");
			
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
	        workingIcon.setVisibility(View.GONE);
	        fingerView.canTouch = true;
			// The flag is cleared before the result is checked, so a new segmentation can start
			// whatever the outcome.
			doingSegmentation = false;
			// 0 means success, and -2 means the strokes could not delimit two zones. Any other
			// code, including the -1 left by an exception, is reported as an unknown error.
			if (retCode == 0) {
				segmentationImage = segmentation;
				if (segmentationImage == null) {
					Log.e("FIXDEPTH", "null result segmentation");
					statusBar.setText("Unknown segmentation error.");
				} else {
					statusBar.setText("Adjust the depth of selected zones.");
					fingerView.updateBitmap(segmentationImage);
			        modifyZones(zone1Thumbnail, zone2Thumbnail);
			        // The depth seek bars appear only after a successful segmentation has produced
			        // a readable result image.
			        FixDepth.this.findViewById(R.id.depthBarLayout).setVisibility( View.VISIBLE );
				}
			} else if (retCode == -2) {
				statusBar.setText("Could not delimit zones: you need to draw a line inside the object, and another line outside the object.");
			} else {
				statusBar.setText("Unknown segmentation error.");
			}
		}
		
	}

	// get bitmap from an asset directory
	private Bitmap getBitmapFromAsset(String strName) throws IOException {
		// Reads an image from the app's packaged assets by relative name; the stream is passed
		// straight to BitmapFactory.
		AssetManager assetManager = getAssets();
		InputStream istr = assetManager.open(strName);
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		return bitmap;
	}
	
}
