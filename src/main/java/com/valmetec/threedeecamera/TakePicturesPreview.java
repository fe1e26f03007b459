package com.valmetec.threedeecamera;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.AccelerometerCompass;
import com.valmetec.threedeecamera.tools.GoogleAnalytics;
import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.tools.PreviewDrawOnTop;
import com.valmetec.threedeecamera.tools.PreviewThread;
import com.valmetec.threedeecamera.tools.ReadWrite;

public class TakePicturesPreview extends Activity {

	private static final String TAG = "TAKEPICTURESPREVIEW";

	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	private boolean inPreview = false;

	AccelerometerCompass compass; // The implemented behavior of the compass resides within
						// the compass class
	public Handler compassHandler; // To get asynchronous messages from the
									// compass. Necessary especially for good
									// UI.
	PreviewDrawOnTop overlayCanvas; // For writing the text on the preview.
	Button buttonTakePicture;
	Button buttonFocus;

	boolean fullyFinished = false;

	final int STATE_LEFT = 1;
	final int STATE_RIGHT = 2;
	int state = STATE_LEFT;
	boolean[] stateFinished = new boolean[3];

	int picturesWidth;
	int picturesHeight;
	int bestInSampleSize;

	Bitmap takenPictureBitmap;

	/**
	 * This is called when we enter the Activity. We set up the fullscreen
	 * layout, the camera preview, the overlay and the buttons before accessing
	 * the camera.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// Request fullscreen layout
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Indicate that we do
														// not want a title
														// bar, or the SDK won't
														// allow us to have
														// fullscreen
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Putting the initial layout: the text and the camera preview.
		setContentView(R.layout.takepictures);

		// Initializing various objects,
		compass = new AccelerometerCompass(this); // the compass object (from sensors)
		overlayCanvas = new PreviewDrawOnTop(this, compass); // the canvas on
																// which we will
																// draw text and
																// everything
		// we will draw the text line on top of the full screen menu layout
		addContentView(overlayCanvas,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

		// set up the camera previewHolder and its callback
		preview = (SurfaceView) findViewById(R.id.surface_camera);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// fullyFinished is false on a fresh instance, so this block always runs at creation and
		// creates the buttons that later code uses without null checks.
		if (!fullyFinished) {
			GoogleAnalytics.entering("/takePictures");

			setText("Stand 3 feet (1 meter) away from the foreground.");

			// Display the "take new picture" and other buttons...
			LayoutInflater controlInflater = LayoutInflater.from(getBaseContext());
			View viewControl = controlInflater.inflate(R.layout.takepicturesbuttons, null);
			addContentView(viewControl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			// ... with the correct listeners.
			buttonTakePicture = (Button) findViewById(R.id.bTakePicture);
			buttonTakePicture.setOnClickListener(onTakePictureListener);
			buttonFocus = (Button) findViewById(R.id.bFocus);
			buttonFocus.setOnClickListener(onFocusListener);

			stateFinished[STATE_LEFT] = false;
			stateFinished[STATE_RIGHT] = false;

			// Check the orientation:
			if (overlayCanvas.checkOrientation()) {
				buttonTakePicture.setEnabled(false);
			} else {
				buttonTakePicture.setEnabled(true);
			}

			compassHandler = new Handler() {
				public void handleMessage(Message msg) {
					// Only for the second picture is the button driven by compass messages; for
					// the first one only the orientation check decides.
					if (state == STATE_RIGHT) { // For the second photo: when
												// the compass is good and the
												// orientation is right, enable
												// the button.
						if (((String) msg.obj).contains("good") // if we're right
								&& !overlayCanvas.checkOrientation()) { // and the
																		// orientation
																		// is right
							buttonTakePicture.setEnabled(true); // the take
																// picture
																// button is
																// activated.
						} else { // Otherwise, it is disabled.
							buttonTakePicture.setEnabled(false);
						}
					}
				}
			};

		}
	}

	/**
	 * Again: this is called when the Activity is re-launched: we have to re-get
	 * the camera, check its focus mode and start the refreshing thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		if (!fullyFinished) {

			/*
			 * Opening the camera is a bit... complicated. So in this part I try
			 * to make it work whatever version of Android we're on. Some of the
			 * commands had to appear twice, that's a sad thing.
			 */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { // Code that works only on
												// recent versions of Android,
												// e.g. for choosing multiple
												// cameras...
				Camera.CameraInfo info = new Camera.CameraInfo();
				// Only a back-facing camera is opened here; if opening it throws, the loop moves
				// on to the next back-facing one.
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) { // From
																		// 0
																		// to
																		// (number
																		// of
																		// cameras
																		// -
																		// 1)
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						try {
							camera = Camera.open(i);
							break;
						} catch (RuntimeException e) { // or of course it
														// crashed
							Log.e("TAKEPICTURES", "Exception during camera open number " + i);
						}

					}
				}
			}

			// Camera.open() with no argument opens the first back-facing camera, and this step
			// also covers SDK levels below 9.
			if (camera == null) { // or if we're not in SDK 9 or higher
				try {
					camera = Camera.open();
				} catch (RuntimeException e) {
					Log.e("TAKEPICTURES", "Exception during default camera open");
				}
			}
			if (camera == null) { // or if it simply did not work
				try {
					// This passes the CAMERA_FACING_BACK constant as a camera id, which is a last
					// attempt with a fixed index.
					camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
				} catch (RuntimeException e) {
					Log.e("TAKEPICTURES",
							"Exception during forced " + " camera open with id="
									+ "Camera.CameraInfo.CAMERA_FACING_BACK");
				}
			}
			if (camera == null) {
				// If all of this fails, we close the program.
				Log.e("TAKEPICTURES", "Cannot open camera in any possible way");
				Toast.makeText(this, "Cannot open camera in any known way :( maybe restart your phone?",
						Toast.LENGTH_LONG).show();
				// finish() does not end onResume; the else branch is what keeps the code below
				// from using a null camera.
				this.finish();
			} else {
				//When we have a camera, we check whether it has Auto Focus available
				String currentFocus = camera.getParameters().getFocusMode();
				// Fixed, infinity and EDOF modes cannot autofocus, so the Focus button is hidden
				// for them; any other mode leaves it enabled.
				if (currentFocus.contentEquals(Parameters.FOCUS_MODE_FIXED) || currentFocus.contentEquals(Parameters.FOCUS_MODE_INFINITY)
						|| currentFocus.contentEquals(Parameters.FOCUS_MODE_EDOF)) {
					// In the case we do not, the Focus button is disabled (and removed from view)
					buttonFocus.setEnabled(false);
					buttonFocus.setVisibility(View.INVISIBLE);
				} else {
					//Otherwise, it is enabled.
					buttonFocus.setEnabled(true);
				}
				//When the camera is ready to be used, we get the current picture size
				picturesWidth = camera.getParameters().getPictureSize().width;
				picturesHeight = camera.getParameters().getPictureSize().height;
				Log.v(TAG, "getPictureSize height0: " + picturesWidth);
				Log.v(TAG, "getPictureSize width0: " + picturesHeight);
				// and we choose the best in sample size to consider in order to subsample the picture we'll get.
				bestInSampleSize = getBestInSampleSize();
				startThread();
			}
		}

	}

	/**
	 * Now, we're pausing the Activity, so we must stop and properly close the
	 * camera if it hasn't happened yet, and the thread that was drawing on the
	 * top.
	 */
	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		// stopPreview is called only when a preview was started, and release must follow so that
		// other apps or the next onResume can open the camera again.
		if (camera != null) {
			if (inPreview) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
		}
		// Reset even when camera is null, so the take-picture listener cannot call takePicture on
		// a released camera.
		inPreview = false;
		destroyThread(); // We stop the refreshing thread
		super.onPause();
	}

	/**
	 * If the overlay reports a wrong orientation, we can't take the picture.
	 * So we forbid the camera button. Otherwise, we enable it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!fullyFinished) {
			if (overlayCanvas.checkOrientation()) {
				buttonTakePicture.setEnabled(false);
			} else {
				buttonTakePicture.setEnabled(true);
			}
		}
	}

	View.OnClickListener onTakePictureListener = new View.OnClickListener() {

		/**
		 * When we click the "Take Picture" button, we ask the camera to take a
		 * photo using the callback to "photoCallback", the function we'll
		 * define right after.
		 */
		@Override
		public void onClick(View view) {
			Log.v(TAG, "onClick Take Picture");
			// inPreview guards against a second click before photoCallback has restarted the
			// preview; takePicture is not valid while no preview is running.
			if (inPreview) {
				compass.saveCompassPosition(); // we save the current compass
										// position in the compass class,
										// so the PreviewThread can access it.
				camera.takePicture(null, null, photoCallback);
				// Cleared right after takePicture, and set true again in photoCallback after
				// startPreview.
				inPreview = false;
				buttonFocus.setEnabled(false);
				buttonFocus.setVisibility(View.INVISIBLE);
			}
		}
	}; // Done with the take picture listener.

	View.OnClickListener onFocusListener = new View.OnClickListener() {
		/**
		 * This is called when the button "focus" is clicked. We only tell the
		 * camera to autofocus.
		 */
		@Override
		public void onClick(View view) {
			Log.v(TAG, "onClick Focus");
			try {
				camera.autoFocus(myAutoFocusCallback);
			} catch (RuntimeException e) { // may crash on some phones.
				Log.e("TAKEPICTURES", "Exception when clicking autofocus");
			}

		}
	};

	AutoFocusCallback myAutoFocusCallback = new AutoFocusCallback() { // This
																		// callback
																		// is
																		// called
																		// when
																		// the
																		// camera
																		// is
																		// autofocused.
		@Override
		public void onAutoFocus(boolean success, Camera focusedCamera) {
			// We probably may want to put a sound upon autofocused.
		}
	};

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) { // This is called when
															// the surface is
															// created, so the
															// camera can assign
															// it as a preview.
			Log.v(TAG, "onSurfaceCreated");
			try {
				// If the camera failed to open, camera is null here and the resulting exception is
				// caught and shown as a toast.
				camera.setPreviewDisplay(previewHolder); // We set the preview
															// display... But it
															// can still be
															// black...
			} catch (Throwable t) {
				Log.e(TAG, "Exception in setPreviewDisplay(): " + t);
				Toast.makeText(TakePicturesPreview.this, t.getMessage(), Toast.LENGTH_LONG)
						.show();
			}

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.v(TAG, "onSurfaceChanged");
			// Now, the preview callback is correctly set, so here we can say
			// "Yeah, preview! Look at that!".
			if (camera != null) {
				overlayCanvas.surfaceWidth = width;
				overlayCanvas.surfaceHeight = height;
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size previewSize = getBestPreviewSize(width, height, parameters);
				if (previewSize != null) {
					parameters.setPreviewSize(previewSize.width, previewSize.height);
					parameters.setPictureFormat(ImageFormat.JPEG);
					camera.setParameters(parameters);
					camera.startPreview();
					inPreview = true;
				} else {
					Log.e(TAG, "Cannot obtain a best preview size");
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

	};

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() { // Here
																			// we
																			// get
																			// the
																			// byte
																			// stream
																			// of
																			// the
																			// picture.
		public void onPictureTaken(final byte[] data, final Camera camera) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// bestInSampleSize is computed in onResume from the picture size read there, so the
			// decoded bitmap is the picture divided by that factor on each side.
			options.inSampleSize = bestInSampleSize; // Use the best inSampleSize
													// as defined previously.
			takenPictureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options); // And
																								// decode
																								// this
																								// as
																								// a
																								// bitmap.
			Log.v(TAG, "SavePhotoTask decoded byte array");
			SavePhotoTask savePhoto = new SavePhotoTask(); // The AsyncTask that
															// save the photo to
															// the correct place
															// in the sdcard.
			savePhoto.current_state = state;
			savePhoto.execute(); // That's it, we launch it.
			// The preview is restarted for the second shot; after the right shot, fullyFinished
			// disables the take-picture button instead.
			camera.startPreview();
			inPreview = true;

		}
	};

	/**
	 * When the surface changes, we have to decide which size we use for the
	 * preview. We go through all the possible preview sizes we can write to the
	 * surface (the little work Android lets us do directly), and get the
	 * biggest preview we can have that layouts onto the surfaceview.
	 * 
	 * @param width
	 *            Width of the preview surfaceview
	 * @param height
	 *            Height of the preview surfaceview
	 * @param parameters
	 *            Camera parameters, from which we can get all the supported
	 *            preview sizes...
	 * @return The previewSize we should use.
	 */
	private Size getBestPreviewSize(int width, int height, Parameters parameters) {
		Size result = null;
		// The first supported size is taken unconditionally, even if it is larger than the
		// surface, so the result is only null when the camera lists no preview sizes. A later size
		// replaces it if it fits the surface and either has a larger area or the result does not
		// fit, so an oversized first entry stays the result only when no listed size fits.
		for (Size size : parameters.getSupportedPreviewSizes()) {
			if (result == null) {
				result = size;
			} else {
				if (size.width <= width && size.height <= height) {
					// Areas are compared rather than widths, so a wider but shorter size loses to
					// one with more pixels.
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea || result.width > width || result.height > height)
						result = size;
				}
			}
		}
		return result;
	}

	/**
	 * This method is a simple subroutine that uses picturesWidth and
	 * picturesHeight, the picture size of the camera. We look for the largest
	 * integer divisor that keeps the picture at least as wide and high as the
	 * normalized image we will compute.
	 * 
	 * @return The best inSampleSize.
	 */
	int getBestInSampleSize() {
		int i = 1;
		// The loop stops at the first divisor where either side is no longer strictly above the
		// normalized size, so stepping back one gives the largest divisor that keeps both sides
		// above it. Example: a 2592x1944 picture with a normalized size of 640x480 stops at i=5
		// (1944/5=388), so i becomes 4, giving 648x486.
		while (picturesWidth / i > Constants.uploadedSize
				&& picturesHeight / i > Constants.uploadedSize) {
			i++;
		}
		// When the picture is already no larger than the normalized size, the loop never runs and
		// i stays 1, meaning no subsampling.
		if (i > 1)
			i--; // now, i is the best inSampleSize
		Log.v(TAG, "Decided that best inSampleSize was " + i + " and then pictures would have width="
				+ picturesWidth / i + " and height=" + picturesHeight / i);
		return i;

	}

	/**
	 * This method updates the text label on the menu, when the state has
	 * switched.
	 * 
	 * @param text
	 *            New text that will be visible on the top. Will be "Stand at
	 *            such distance." or "Align backgrounds"
	 * 
	 */
	private void setText(String text) {
		TextView t = (TextView) findViewById(R.id.textTakePictures);
		t.setText(text);
	}

	private PreviewThread refreshThread = null;

	/**
	 * Create and start a background thread for refreshing the canvas.
	 */
	public void startThread() {
		if (refreshThread == null) { // Cannot afford not to create it again. So
										// we create it.
			refreshThread = new PreviewThread(overlayCanvas, compass, null);
		} else if (refreshThread.getState() == Thread.State.TERMINATED) { // Or
																			// just
																			// test
																			// its
																			// state
																			// to
																			// make
																			// sure
																			// we
																			// have
																			// a
																			// valid
																			// thread.
			refreshThread = new PreviewThread(overlayCanvas, compass, null);
		}
		// Thread.start() may be called only once per Thread object; a live thread that is not
		// TERMINATED is reused, and starting it again would throw IllegalThreadStateException.
		refreshThread.active = true;
		refreshThread.start(); // Supposed to execute the code defined in the
								// PreviewThread

	}

	/**
	 * Stopping and destroying the thread that refreshes the overlay.
	 */
	public void destroyThread() {
		if (refreshThread != null) {
			boolean retry = true;
			// Clearing active before join lets the loop inside PreviewThread exit; join then
			// blocks the UI thread until it has returned.
			refreshThread.active = false;
			while (retry) {
				try {
					refreshThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}

	}

	class SavePhotoTask extends AsyncTask<Void, String, String> { // The AsyncTask that put the pictures on SDcard. Does not have progressUpdates unfortunately.

		private int current_state; // We write the actual value of the state that was given when launching the task.
		private Bitmap picture = takenPictureBitmap; // The picture of that state, kept from the next shot.

		protected void onPreExecute() {
			Log.v(TAG, "SavePhotoTask preExecute");
			switch (current_state) {
			case STATE_LEFT:
				setText("Align both backgrounds, and center the green compass.");
				overlayCanvas.setLeftBitmap(takenPictureBitmap);
				overlayCanvas.setRightPicture();
				overlayCanvas.invalidate();
				state = STATE_RIGHT;
				break;
			case STATE_RIGHT:
				setText("Saving pictures, please wait..");
				overlayCanvas.setDone();
				buttonTakePicture.setEnabled(false);
				overlayCanvas.invalidate();
				// Once set, onResume and onConfigurationChanged skip camera setup and button
				// updates.
				fullyFinished = true; // Trying to notify the thread that it must stop.
				break;
			}
		}

		@Override
		protected String doInBackground(Void... osef) { // We defined very simply: if we're in left mode, that means that the current picture is the
														// left one, so we save it as that, and we notify this by letting state switch to RIGHT.
			Log.v(TAG, "SavePhotoTask doInBackground");
			String pictureName;
			if (current_state == STATE_LEFT) {
				pictureName = "left.jpg";
				state = STATE_RIGHT;
				// A new left picture makes any existing depth map stale, so it is deleted before
				// the new left image is written.
				ReadWrite.delImageFile("takenPicture", "depth.png"); // If we're
																		// in
																		// "left"
																		// state,
																		// it
																		// means
																		// the
																		// shot
																		// was
																		// retaken,
																		// so
																		// as
																		// the
																		// previous
																		// depth
																		// map
																		// computed
																		// won't
																		// be
																		// valid
																		// anymore,
																		// we
																		// must
																		// delete
																		// it!
			} else {
				pictureName = "right.jpg";
			}
			ReadWrite.writeImageFile("takenPicture", pictureName, picture);
			return null;
		}

		@Override
		protected void onPostExecute(String osef) {
			Log.v(TAG, "SavePhotoTask onPostExecute");
			// stateFinished is indexed directly by STATE_LEFT (1) and STATE_RIGHT (2), which is
			// why the array has three slots and index 0 is unused.
			stateFinished[current_state] = true; // The current state is notified as finished, so that the left/right state is finished.

			// The activity finishes only after both pictures have been written, so returning
			// RESULT_OK means left.jpg and right.jpg are both on the card.
			if (stateFinished[STATE_LEFT] && stateFinished[STATE_RIGHT]) { // Or
																			// when
																			// both
																			// are
																			// free
																			// to
																			// go,
																			// then
																			// we
																			// can
																			// finish
																			// this
																			// activity.
				setResult(RESULT_OK);
				finish();
			}
		}

	}

}
