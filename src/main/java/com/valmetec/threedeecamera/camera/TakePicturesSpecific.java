/*
 * Fills in the generic picture-taking flow for this app through its extra* hooks. On create it
 * lays a compass-driven overlay over the screen, and on resume it sets the capture size and starts
 * a background refresh thread, which pause stops again. After each shot it shrinks the bitmap and
 * passes it to the subclass's savePhoto. compass and overlayCanvas are built in extraOnCreate, so
 * the other hooks depend on it running first.
 */
package com.valmetec.threedeecamera.camera;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmetec.genericcode.BitmapResize;
import com.valmetec.genericcode.Log;
import com.valmetec.genericcode.TakePicturesGeneric;
import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.tools.AccelerometerCompass;
import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.PreviewDrawOnTop;
import com.valmetec.threedeecamera.tools.PreviewThread;

public abstract class TakePicturesSpecific extends TakePicturesGeneric {
	public Handler compassHandler;	
	PreviewDrawOnTop overlayCanvas;
	AccelerometerCompass compass;

	abstract void specificOnCreate();
	public abstract void savePhoto();
	
	// logging function for threedeecamera
	public void log(String verbosity, String message) {
		// Only the exact string "v" logs at verbose level, so "e" and any other value go to Log.e.
		if(verbosity.contentEquals("v"))
			Log.v("TAKEPICTURESGENERIC", message);
		else
			Log.e("TAKEPICTURESGENERIC", message);
	}
	
	public void extraOnCreate() {
		compass = new AccelerometerCompass(this);
		overlayCanvas = new PreviewDrawOnTop(this, compass);
		// addContentView places the overlay above the existing content, and FILL_PARENT makes it
		// cover the whole window.
		addContentView(overlayCanvas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		// The subclass hook runs last, so it can already use compass and overlayCanvas.
		specificOnCreate();
	}
	
	public void extraOnResume() {
		// These fields hold the size in effect before the size chosen below is applied, so they do
		// not reflect that new setting.
		picturesWidth = camera.getParameters().getPictureSize().width;
		picturesHeight = camera.getParameters().getPictureSize().height;
		
		log("v", "camera.getParameters().getPictureSize().height: "+picturesWidth);
		log("v", "camera.getParameters().getPictureSize().width: "+picturesHeight);
		
		// Set taken picture size
		Camera.Parameters parameters = camera.getParameters();

		// Asks for the supported size best matching a square of storedSize by storedSize; a null
		// result is treated as no usable size list.
		Camera.Size bestPictureSize = getBestSize(Constants.storedSize, Constants.storedSize, parameters.getSupportedPictureSizes());

		if(bestPictureSize != null) {
			parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
			log("v", "Set picture size to width="+bestPictureSize.width+"height="+bestPictureSize.height);

			// Parameters are applied only when a size was found; otherwise the camera keeps its
			// current picture size.
			camera.setParameters(parameters);
		}

		else {
			log("e", "Cannot obtain a list of camera supported picture sizes");

		}
		compass.onResume();
		
		// Started on every resume and matched by destroyThread in extraOnPause.
		startThread();
		
		// force landscape orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	public void extraOnPause() {
		compass.onPause();
		
		destroyThread();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		log("v", "onConfigurationChanged");
		
		// Once fullyFinished is set, rotating the device leaves the shutter button disabled.
		if(!fullyFinished) {
			overlayCanvas.checkOrientation();
			buttonTakePicture.setEnabled(true); // re-enable picture taking button
		}
	}

	public void extraTakePicture() {		
		// save compass position as soon as picture is taken
		compass.saveCompassPosition();
	}

	public void extraOnPictureTaken() {
		// resize picture
		takenPictureBitmap = BitmapResize.normalizeBitmapSize(takenPictureBitmap, Constants.storedSize, Constants.storedSize, true);
		
		log("v", "SavePhotoTask decoded byte array");

		// save photo
		savePhoto();
	}
	
	public void extraSurfaceChanged(int w, int h) {
		// Keeps the overlay's surface size in step with the preview surface.
		overlayCanvas.surfaceWidth = w;
		overlayCanvas.surfaceHeight = h;		
	}

	public void setText(String text) {
		TextView t = (TextView) this.findViewById(R.id.textTakePictures);
		t.setText(text);
	}	
	
	/**********************
	 **** REFRESH THREAD ****
	 **********************/
	
	private PreviewThread refreshThread = null;
	
	/**
	 * starts thread
	 */
	public void startThread() {						
				
		// A Java Thread cannot be started twice, so a new one is built when none exists or the
		// last one has terminated.
		if(refreshThread == null) {
			refreshThread =  new PreviewThread(overlayCanvas, compass, this);
		}
		else if(refreshThread.getState() == Thread.State.TERMINATED) {
			refreshThread =  new PreviewThread(overlayCanvas, compass, this);
		}
		// active is set before start so it is already true when the thread begins.
		refreshThread.active = true;	
		refreshThread.start();
	}
	
	/**
	 * stops thread
	 */
	public void destroyThread() {
		if(refreshThread != null) {
			// After clearing active, join blocks the caller until the thread has ended.
			refreshThread.active = false;
			// join thread
			boolean retry = true;
			// An interrupt is ignored and join is retried, so the wait never ends before the
			// thread does.
			while(retry) {
				try {
					refreshThread.join();
					retry = false;
				} catch (InterruptedException e) {}
			}
		}
	}
}
