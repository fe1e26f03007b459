package com.valmetec.threedeecamera.camera;

import android.app.Activity;
import android.os.AsyncTask;

import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.tools.GoogleAnalytics;
import com.valmetec.threedeecamera.tools.ReadWrite;

public class TakeOnePicture extends TakePicturesSpecific {
	private final static String TAG = "TAKEONEPICTURE";
	public void specificOnCreate() {
		// GoogleAnalytics
		GoogleAnalytics.entering("/takeOnePicture");

		// display instructions to user
		setText("");
	}

	// launch the task that will save the photo to the device
	public void savePhoto() {
		SavePhotoTask savePhoto = new SavePhotoTask();
		savePhoto.execute();
	}
	
	// show the done state and save the taken picture in the background, then finish the activity
	class SavePhotoTask extends AsyncTask<Void, String, String> { 
	
		@Override 
		protected void onPreExecute() { 
			Log.v(TAG, "SavePhotoTask preExecute");
	
			setText("Saving pictures, please wait..");

			// say that we are done with pictures
			overlayCanvas.setDone();
			// disable picture taking button
			buttonTakePicture.setEnabled(false);
			// draw everything
			overlayCanvas.invalidate();

			// Set before the save starts, so a rotation during the save no longer re-enables the
			// take-picture button in onConfigurationChanged.
			fullyFinished = true;
		}
	
		@Override 
		protected String doInBackground(Void... osef) { 
			Log.v(TAG, "SavePhotoTask doInBackground");
			
			// delete previous depthmap
			ReadWrite.delImageFile("takenPicture", "depth.png");
	
			String suffix = "left.jpg";
	
			// save it to the device
			ReadWrite.writeImageFile("takenPicture", suffix, takenPictureBitmap);
				
			// return
			return null; 
		} 
			
		@Override 
		protected void onPostExecute(String osef) {
			Log.v(TAG, "SavePhotoTask onPostExecute");
			// finish activity
			setResult(Activity.RESULT_OK);
			// Runs only after the picture is written, so RESULT_OK means left.jpg has been saved.
			finish();
		}
	} 
}
