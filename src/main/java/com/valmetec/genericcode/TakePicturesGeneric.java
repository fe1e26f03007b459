/*
 * Runs a full-screen camera preview with take-picture and focus buttons and hands each captured
 * photo to a subclass as a Bitmap. onCreate builds the layout and registers surfaceCallback, and
 * onResume opens a camera. surfaceChanged then chooses a preview size and starts the preview. A
 * take-picture tap captures a JPEG, and photoCallback decodes it, calls extraOnPictureTaken and
 * restarts the preview. onPause stops and releases the camera. The camera field and the inPreview
 * flag are shared by these callbacks, and the surface callbacks rely on onResume having opened the
 * camera first.
 */
package com.valmetec.genericcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;


import java.util.List;

/**
 * Generic camera preview for taking photos. Subclasses override the extra* hooks, log and setText.
 *
 */
public abstract class TakePicturesGeneric extends Activity {

	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	/**
	 * Opened in onResume and released and set to null in onPause, so it is null while paused or
	 * when every open attempt failed.
	 */
	protected Camera camera = null;

	protected Button buttonTakePicture, buttonFocus;					// 2 control buttons
	/**
	 * Set by subclasses once every picture is taken; every setup path checks it.
	 */
	protected boolean fullyFinished=false;

	protected Bitmap takenPictureBitmap;								//bitmap of taken picture
	protected int picturesHeight;
	protected int picturesWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("v", "onCreate");

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);					// no title on this activity
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// no upper bar either
		setContentView(R.layout.takepictures);

		preview = (SurfaceView) findViewById(R.id.surface_camera);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		// Camera previews need push buffers on old Android versions; newer versions ignore this
		// call.
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// When fullyFinished is already true, the buttons are not inflated and extraOnCreate is
		// skipped, so both button fields stay null.
		if (!fullyFinished)
		{
			LayoutInflater controlInflater = LayoutInflater.from(getBaseContext());
			View viewControl = controlInflater.inflate(R.layout.takepicturesbuttons, null);
			LayoutParams layoutParamsControl = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			// addContentView lays the button layout over the preview layout instead of replacing
			// it.
			this.addContentView(viewControl, layoutParamsControl);

			buttonTakePicture = (Button) findViewById(R.id.bTakePicture);
			buttonTakePicture.setOnClickListener(onTakePictureListener);
			buttonFocus = (Button) findViewById(R.id.bFocus);
			buttonFocus.setOnClickListener(onFocusListener);
			buttonTakePicture.setEnabled(true);

			extraOnCreate();
		}
	}

	/**
	 * Hooks for subclasses: end of onCreate, camera opened in onResume, onPause, before
	 * takePicture, takenPictureBitmap decoded, surface size known.
	 */
	public abstract void extraOnCreate();
	public abstract void extraOnResume();
	public abstract void extraOnPause();
	public abstract void extraTakePicture();
	public abstract void extraOnPictureTaken();
	public abstract void extraSurfaceChanged(int w, int h);
	/**
	 * verbosity "v" for verbose, anything else for errors.
	 */
	public abstract void log(String verbosity, String message);
	public abstract void setText(String text);

	@Override
	public void onResume() {
		super.onResume();
		log("v", "onResume");
		if (!fullyFinished)
		{
			// CameraInfo and getNumberOfCameras need API 9, so older devices go straight to the
			// fallbacks.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				CameraInfo info = new CameraInfo();

				// The first back-facing camera that opens is kept; a camera that throws is logged
				// and the loop moves on to the next back-facing one.
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
						try{
							camera = Camera.open(i);
							break;
						}catch(RuntimeException e){
							log("e", "Exception during camera open number "+i);
						}
					}
				}
			}
			//fallback to old method...
			if (camera == null)
			{
				// Reached before API 9 or when no back-facing camera opened; the no-argument open
				// asks for the default back camera.
				try{
					camera=Camera.open();
				}
				catch(RuntimeException e){
					log("e", "Exception during default camera open");
				}
			}
			//try forcibly...
			if (camera == null)
			{
				try{
					// Id 0 is opened whatever way it faces, so a device with only a front camera
					// still gets a camera here.
					camera=Camera.open(0);
				}
				catch(RuntimeException e){
					log("e", "Exception during forced  camera open with id=Camera.CameraInfo.CAMERA_FACING_BACK");
				}
			}
			//we cannot handle where there are no cameras...
			if (camera == null)
			{
				log("e", "Cannot open camera in any possible way");
				Toast.makeText(this, "Cannot open camera in any known way :( maybe restart your phone?", Toast.LENGTH_LONG).show();
				// finish skips extraOnResume, and the focus button state is left untouched.
				this.finish();
			}
			else
			{
				//check whether the current focus mode allows manual focusing
				String focusMode=camera.getParameters().getFocusMode();
				// A null focus mode or a fixed, infinity or EDOF mode hides and disables the focus
				// button; every other mode enables it.
				if (focusMode==null || focusMode.contentEquals(Camera.Parameters.FOCUS_MODE_FIXED) || focusMode.contentEquals(Camera.Parameters.FOCUS_MODE_INFINITY) || focusMode.contentEquals(Camera.Parameters.FOCUS_MODE_EDOF))
				{
					buttonFocus.setEnabled(false);
					buttonFocus.setVisibility(View.INVISIBLE);
				}
				else
					buttonFocus.setEnabled(true);

				extraOnResume();

			}
		}
	}

	@Override
	public void onPause() {
		log("v", "onPause");
		super.onPause();
		// stopPreview runs only if a preview is running, and release frees the camera for other
		// apps; inPreview is cleared so take-picture taps are ignored until surfaceChanged starts
		// a new preview.
		if (camera != null) {
			if (this.inPreview) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
		}
		this.inPreview = false;

		extraOnPause();

	}

	/**
	 * True from startPreview until takePicture; a take-picture tap does nothing while it is false.
	 */
	private boolean inPreview = false;

	

	/**
	 * The first size is kept even if it is larger than width x height, unless a later size fits;
	 * later sizes that fit replace it if they cover more area or it does not fit. Returns null
	 * when the list is empty or null.
	 */
	protected Size getBestSize(int width, int height, List<Camera.Size> sizes) {
		Size result = null;
		if (sizes == null)
			return null;
		for (Camera.Size size : sizes) {
			if (result == null) {
				result = size;
			} else {
				// Example with width 800 and height 480 and sizes 1280x720, 640x480, 800x480.
				// 1280x720 is taken first. 640x480 fits and the result does not, so it replaces
				// it. 800x480 fits and has area 384000, which beats 307200, so 800x480 is
				// returned.
				if (size.width <= width && size.height <= height) {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea || result.width > width || result.height > height)
						result = size;

				}
			}
		}

		return result;
	}

	OnClickListener onTakePictureListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			log("v", "onClick Take Picture");
			if (inPreview) {
				extraTakePicture();

				// Clearing the preview callback before capture means no frame callback runs during
				// takePicture.
				camera.setPreviewCallback(null);
				camera.takePicture(null, null, photoCallback);
				// Clearing inPreview here makes a second tap before photoCallback a no-op.
				inPreview = false;

				buttonFocus.setEnabled(false);
				buttonFocus.setVisibility(View.INVISIBLE);


			}
		}
	};

	OnClickListener onFocusListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			log("v", "onClick Focus");

			try
			{
				// Any RuntimeException, including one from a null camera, is caught and logged.
				camera.autoFocus(myAutoFocusCallback);
			}
			catch(RuntimeException e)
			{
				log("e", "Exception when clicking autofocus");
			}

		};
	};



	AutoFocusCallback myAutoFocusCallback = new AutoFocusCallback() {

		// The focus result is ignored; no state changes after focusing.
		@Override
		public void onAutoFocus(boolean success, Camera focusedCamera) {

		}
	};

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			log("v", "onSurfaceCreated");

			try {
				// Any Throwable here is logged and its message shown as a toast, so the activity
				// stays open without a preview display.
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				log("e", "Exception in setPreviewDisplay(): " + t);
				Toast.makeText(TakePicturesGeneric.this, t.getMessage(),
						Toast.LENGTH_LONG).show();
			}

		}

		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			log("v", "onSurfaceChanged");
			// When no camera opened, resizing the surface does nothing and no preview starts.
			if (camera != null) {

				// The hook gets the surface size before preview parameters are chosen.
				extraSurfaceChanged(width, height);

				Camera.Parameters parameters = camera.getParameters();
				Size size = getBestSize(width, height,
						parameters.getSupportedPreviewSizes());
				if (size != null) {

					parameters.setPreviewSize(size.width, size.height);
					// JPEG output is what photoCallback decodes with BitmapFactory.
					parameters.setPictureFormat(ImageFormat.JPEG);
					// Parameters are applied before startPreview, so the preview uses the chosen
					// size.
					camera.setParameters(parameters);
					camera.startPreview();
					inPreview = true;
				}
				else
				{
					log("e", "Cannot obtain a best preview size");
				}


			}

		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}


	};

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		// The camera parameter shadows the field; data is null when no JPEG was produced, and then
		// no bitmap is decoded and the hook is skipped.
		public void onPictureTaken(byte[] data, Camera camera) {
			if (data != null)
			{
				takenPictureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				log("v", "onPictureTaken decoded byte array");
				extraOnPictureTaken();
			}
			// restart preview
			camera.startPreview();
			// takePicture stops the preview, so it is restarted here and inPreview set to accept
			// taps again; the focus button stays hidden.
			inPreview = true;

		}
	};
}
