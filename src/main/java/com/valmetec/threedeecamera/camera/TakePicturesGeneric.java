package com.valmetec.threedeecamera.camera;

import java.lang.Thread.State;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.tools.AccelerometerCompass;
import com.valmetec.threedeecamera.tools.BitmapResize;
import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.Log;
import com.valmetec.threedeecamera.tools.PreviewDrawOnTop;
import com.valmetec.threedeecamera.tools.PreviewThread;

/**
 * Generic preview, accelerometer, etc. for taking photos. Subclasses override extraOnCreate and savePhoto.
 *
 */
public class TakePicturesGeneric extends Activity {

	private static final String TAG = "TAKEPICTURESPREVIEW";
	/**
	 * Decode divisor for taken pictures, computed in onResume from the camera's picture size and
	 * Constants.storedSize.
	 */
	int bestInSampleSize;
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;

	Button buttonTakePicture, buttonFocus;					// 2 control buttons
	/**
	 * Every setup path checks this flag, but nothing here sets it to true.
	 */
	boolean fullyFinished=false;
	PreviewDrawOnTop overlayCanvas;							//draw levels

	AccelerometerCompass compass;
	
	Bitmap takenPictureBitmap;								//bitmap of taken picture
	int picturesHeight;
	int picturesWidth;
	private PreviewThread refreshThread=null;				//thread for drawing
	/**
	 * Public so that code running on a background thread can post UI work through it.
	 */
	public Handler compassHandler;	//handler for conversion between thread-events in background to UI thread

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");

		// The translucent format lets the overlay drawn on top of the camera surface blend with
		// the preview.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);					// no title on this activity
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// no upper bar either
		setContentView(R.layout.takepictures);

		compass = new AccelerometerCompass(this);

		// The overlay is added before the button layer, so the buttons sit above the level
		// drawing.
		overlayCanvas = new PreviewDrawOnTop(this,compass);
		addContentView(overlayCanvas, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		preview = (SurfaceView) findViewById(R.id.surface_camera);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		if (!fullyFinished)
		{
			LayoutInflater controlInflater = LayoutInflater.from(getBaseContext());
			View viewControl = controlInflater.inflate(R.layout.takepicturesbuttons, null);
			LayoutParams layoutParamsControl = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			this.addContentView(viewControl, layoutParamsControl);

			buttonTakePicture = (Button) findViewById(R.id.bTakePicture);
			buttonTakePicture.setOnClickListener(onTakePictureListener);
			buttonFocus = (Button) findViewById(R.id.bFocus);
			buttonFocus.setOnClickListener(onFocusListener);
			buttonTakePicture.setEnabled(true);

			// Runs only when the button layout was added, so subclasses can rely on the buttons
			// existing.
			extraOnCreate();
		}
	}

	/**
	 * Hook for subclasses, called at the end of onCreate.
	 */
	void extraOnCreate()
	{
		Log.e("TAKEPICTURESGENERIC", "extraOnCreate should have been overriden");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		if (!fullyFinished)
		{
			// Per-id camera queries need API 9. The first back-facing camera that opens wins; on
			// failure the loop tries the next id.
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				CameraInfo info = new CameraInfo();

				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
						try{
							camera = Camera.open(i);
							break;
						}catch(RuntimeException e){
							Log.e("TAKEPICTURES", "Exception during camera open number "+i);
						}
					}
				}
			}
			//fallback to old method...
			if (camera == null)
			{
				try{
					camera=Camera.open();
				}
				catch(RuntimeException e){
					Log.e("TAKEPICTURES", "Exception during default camera open");
				}
			}
			//try forcibly...
			if (camera == null)
			{
				try{
					// Last attempt: id 0 is assumed to exist even when the queries above found
					// none usable.
					camera=Camera.open(0);
				}
				catch(RuntimeException e){
					Log.e("TAKEPICTURES", "Exception during forced  camera open with id=Camera.CameraInfo.CAMERA_FACING_BACK");
				}
			}
			//we cannot handle where there are no cameras...
			if (camera == null)
			{
				Log.e("TAKEPICTURES", "Cannot open camera in any possible way");
				Toast.makeText(this, "Cannot open camera in any known way :( maybe restart your phone?", Toast.LENGTH_LONG).show();
				// Stops here, so the focus button, picture size, compass and thread are never set
				// up without a camera.
				this.finish();
			}
			else
			{
				//check whether the current focus mode allows manual focusing
				String focusMode;
				focusMode=camera.getParameters().getFocusMode();
				// Manual focus is hidden for modes that cannot focus on request. A null mode is
				// treated the same way.
				if (focusMode==null || focusMode.contentEquals(Camera.Parameters.FOCUS_MODE_FIXED) || focusMode.contentEquals(Camera.Parameters.FOCUS_MODE_INFINITY) || focusMode.contentEquals(Camera.Parameters.FOCUS_MODE_EDOF))
				{
					buttonFocus.setEnabled(false);
					buttonFocus.setVisibility(View.INVISIBLE);
				}
				else
					buttonFocus.setEnabled(true);

				//get picture size
				picturesWidth = camera.getParameters().getPictureSize().width;
				picturesHeight = camera.getParameters().getPictureSize().height;
				Log.v(TAG, "getPictureSize height0: " + picturesWidth);
				Log.v(TAG, "getPictureSize width0: " + picturesHeight);
				// Worked for a 2592 by 1944 picture: the divisor is chosen so the decoded bitmap
				// comes near Constants.storedSize.
				bestInSampleSize = BitmapResize.getBestInSampleSize(picturesWidth, picturesHeight, Constants.storedSize);
				
				compass.onResume();
				startThread();
				// Landscape is locked only after the camera opened.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			}
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		if (camera != null) {
			// The preview is stopped before release only when it was started. The camera is set to
			// null so surface callbacks skip it.
			if (this.inPreview) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
		}
		this.inPreview = false;

		compass.onPause();
		// Blocks until the drawing thread ends, so it cannot run against a paused activity.
		destroyThread();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		Log.v(TAG, "onConfigurationChanged");
		if (!fullyFinished)
		{
			overlayCanvas.checkOrientation();
			
			buttonTakePicture.setEnabled(true);
		}
	}

	private boolean inPreview = false;

	

	/**
	 * The first supported size is kept even if it is larger than the surface; later sizes replace
	 * it only if they fit and cover more area. Returns null only when the size list is empty.
	 */
	private Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Size result = null;
		
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (result == null) {
				result = size;
			} else {
				if (size.width <= width && size.height <= height) {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea)
						result = size;

				}
			}
		}

		return result;
	}

	OnClickListener onTakePictureListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Log.v(TAG, "onClick Take Picture");
			// inPreview guards against a second capture before the first callback restarts the
			// preview.
			if (inPreview) {
				compass.saveCompassPosition();

				// The preview callback is cleared before capture so preview frames stop arriving
				// during takePicture.
				camera.setPreviewCallback(null);
				camera.takePicture(null, null, photoCallback);
				inPreview = false;

				buttonFocus.setEnabled(false);
				buttonFocus.setVisibility(View.INVISIBLE);


			}
		}
	};

	OnClickListener onFocusListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Log.v(TAG, "onClick Focus");

			try
			{
				// autoFocus can throw when the camera is in a bad state; the error is logged and
				// the click ignored.
				camera.autoFocus(myAutoFocusCallback);
			}
			catch(RuntimeException e)
			{
				Log.e("TAKEPICTURES", "Exception when clicking autofocus");
			}

		};
	};



	AutoFocusCallback myAutoFocusCallback = new AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean arg0, Camera arg1) {

		}
	};

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			Log.v(TAG, "onSurfaceCreated");

			try {
				// There is no null check here, so a surface created when no camera is open throws;
				// the catch shows the message as a toast.
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				Log.e(TAG,
						"Exception in setPreviewDisplay(): " + t);
				Toast.makeText(TakePicturesGeneric.this, t.getMessage(),
						Toast.LENGTH_LONG).show();
			}

		}

		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			Log.v(TAG, "onSurfaceChanged");
			if (camera != null) {

				// The overlay gets the surface size so its drawing matches the preview area.
				overlayCanvas.surfaceWidth = width;
				overlayCanvas.surfaceHeight = height;

				Camera.Parameters parameters = camera.getParameters();
				Size size = getBestPreviewSize(width, height,
						parameters);
				if (size != null) {

					parameters.setPreviewSize(size.width, size.height);
					parameters.setPictureFormat(ImageFormat.JPEG);
					camera.setParameters(parameters);
					// The preview starts only when a size was found; otherwise inPreview stays
					// false and the capture button does nothing.
					camera.startPreview();
					inPreview = true;
				}
				else
				{
					Log.e(TAG, "Cannot obtain a best preview size");
				}


			}

		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}


	};

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			//decode directly at a reduced size
			options.inSampleSize = bestInSampleSize;
			if (data != null)
			{
				takenPictureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				//make sure we get some ok size even if phone reported something different
				takenPictureBitmap = BitmapResize.storedBitmapSize(takenPictureBitmap);
				
				Log.v(TAG, "SavePhotoTask decoded byte array");
				savePhoto();
			}
			// restart preview
			camera.startPreview();
			inPreview = true;

		}
	};
	/**
	 * Hook for subclasses; takenPictureBitmap holds the decoded picture when this is called.
	 */
	void savePhoto()
	{
		Log.e("TAKEPICTURESGENERIC", "savePhoto should have been overriden");
	}
	
	public void setText(String text)
	{
		TextView t=(TextView)findViewById(R.id.textTakePictures);
		t.setText(text);
	}
	///////////////////////////////////////////////////
	// THREAD

	public void startThread()
	{
		// A Thread can start only once, so a terminated thread is replaced. Calling this while the
		// thread is still alive would throw IllegalThreadStateException.
		if (refreshThread==null )
		{
			refreshThread=new PreviewThread(overlayCanvas, compass, this);
		}
		else
			if (refreshThread.getState()==State.TERMINATED)
				refreshThread=new PreviewThread(overlayCanvas, compass, this);
		refreshThread.active=true;
		refreshThread.start();
	}

	public void destroyThread(){
		if (refreshThread!=null )
		{
			// Clearing active lets the loop exit; join is retried until it finishes without being
			// interrupted.
			refreshThread.active=false;

			boolean retry=true;
			while(retry)
			{
				try{
					refreshThread.join();
					retry=false;
				}
				catch (InterruptedException e) {
				}
			}

		}
	}

}
