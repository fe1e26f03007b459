package com.valmetec.threedeecamera.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.tools.GoogleAnalytics;
import com.valmetec.threedeecamera.tools.ReadWrite;

public class TakeTwoPictures extends TakePicturesSpecific {
	private final static String TAG = "TAKETWOPICTURES";
	
	final int STATE_LEFT = 1;
	final int STATE_RIGHT = 2;
	int state = STATE_LEFT;
	/**
	 * Size 3 so STATE_LEFT (1) and STATE_RIGHT (2) index it directly. Index 0 is unused.
	 */
	boolean[] stateFinished = new boolean[3];

	// call when activity has been created
	public void specificOnCreate() {
		// GoogleAnalytics
		GoogleAnalytics.entering("/takeTwoPictures");
		
		// display instructions to user
		setText("Stand 3 feet (1 meter) away from the foreground.");
		
		// set state to "not finished"
		stateFinished[STATE_LEFT] = false;
		stateFinished[STATE_RIGHT] = false;
	}

	// launch the task that will save the photo to the device
	public void savePhoto() {
		SavePhotoTask savePhoto = new SavePhotoTask();
		// The state is captured before execute, because onPreExecute moves the shared state on to
		// STATE_RIGHT.
		savePhoto.current_state = state;
		savePhoto.execute();
	}
	
	// update the overlay for the next step and save the taken picture in the background
	class SavePhotoTask extends AsyncTask<Void, String, String> { 
		private int current_state; // state this task saves the picture for
		/**
		 * The initializer runs when savePhoto creates the task, so the bitmap is captured then. A
		 * later shot that replaces takenPictureBitmap does not change what this task writes.
		 */
		private Bitmap picture = takenPictureBitmap; // the picture taken for this state, kept from the next shot
	
		@Override 
		protected void onPreExecute() { 
			Log.v(TAG, "SavePhotoTask preExecute");
			
			// set current state
			switch(current_state) {
				case STATE_LEFT:
					if(compass.hasCompass) // is a compass available?
						setText("Move right by 1cm, align backgrounds, center green compass.");
					else
						setText("Move right by 1cm, align backgrounds.");
	
					//Set the freshly taken image as the new left bitmap for the canvas
					overlayCanvas.setLeftBitmap(takenPictureBitmap);
					
					// switch overlay to taking the right picture
					overlayCanvas.setRightPicture();
					
					// draw everything
					overlayCanvas.invalidate();
					
					// go to next state
					state = STATE_RIGHT;
	
					break;
		
				case STATE_RIGHT:
					setText("Saving pictures, please wait..");
					
					// say that we are done with pictures
					overlayCanvas.setDone();
					// disable picture taking button
					buttonTakePicture.setEnabled(false);
					// draw everything
					overlayCanvas.invalidate();
					
					fullyFinished = true;
	
					break;
			}
		}
	
		@Override 
		protected String doInBackground(Void... osef) { 
			Log.v(TAG, "SavePhotoTask doInBackground");
			
			//Save file
			String suffix;
	
			if(current_state == STATE_LEFT) {
				
				suffix = "left.jpg";
				state = STATE_RIGHT;
				
				// delete previous depthmap
				ReadWrite.delImageFile("takenPicture", "depth.png");
			}
			
			else {
				suffix = "right.jpg";
			}
	
			ReadWrite.writeImageFile("takenPicture", suffix, picture);
				
			// return
			return null; 
		} 
			
		@Override 
		protected void onPostExecute(String osef) {
			Log.v(TAG, "SavePhotoTask onPostExecute");

			// set current state to finished
			stateFinished[current_state] = true;
			
			// if both left and right states are finished
			if(stateFinished[STATE_LEFT] && stateFinished[STATE_RIGHT]) {
	
				// finish activity
				setResult(Activity.RESULT_OK);
				// Finishes only after both the left and right files are written, in whichever
				// order the two tasks complete.
				finish();
			}
		}
	} 
}
