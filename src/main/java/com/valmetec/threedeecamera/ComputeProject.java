/*
 * Shows a screen that follows a multi-stage job of turning 2D pictures into a 3D scene, from
 * server upload through depth download to local rendering. Worker code reports each stage through
 * the static postProgress, which stores it in the shared volatile state and forwards it to
 * whichever screen handler is registered. That handler maps the stage to a title and explanation,
 * updates the views and closes the screen on the final or invalid stage. Because state is static,
 * a stage reported before the screen exists is still picked up by onCreate and onResume.
 */
package com.valmetec.threedeecamera;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.ads.AdLeadBoltAppWall;
import com.valmetec.threedeecamera.tools.AppControl;
import com.valmetec.threedeecamera.tools.Lite;

/**
 * An Activity that shows the progress of computing the 3D scene from 2D images.
 *
 */
public class ComputeProject extends Activity {

    TextView titleTextView;
    TextView explanationTextView;
    ProgressBar progressDialog;
    /**
     * Stage codes double as progress-bar values, since refresh passes state straight to
     * setProgress; for example, STATE_STARTING_DOWNLOAD fills the bar to 75.
     */
    public static final int STATE_INIT=0;
	public static final int STATE_STARTING_UPLOAD=10;
	public static final int STATE_FINISHED_UPLOAD=20;
	public static final int STATE_WAITING_RESPONSE=25;
	public static final int STATE_STARTING_DOWNLOAD=75;
	public static final int STATE_FINISHED_DOWNLOAD=85;
	public static final int STATE_STARTING_LDI=86;
	public static final int STATE_FINISHED_LDI=100;
	public static final int STATE_INVALID=-1;
	/**
	 * Shared by worker code and the screen, hence static and volatile so a stage written on one
	 * thread is seen on another.
	 */
	static volatile int state=STATE_INIT;
	/**
	 * True only between onCreate and onDestroy; refresh and dismiss check it so views are not
	 * touched and finish is not called outside that window.
	 */
	boolean active=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.computeproject);

		progressDialog=(ProgressBar) findViewById(R.id.computeProjectProgressBar);
	    titleTextView=(TextView) findViewById(R.id.computeProjectText);
	    explanationTextView=(TextView) findViewById(R.id.computeProjectExplanationText);
        active=true;
        // Registered after active is set, so the first delivered stage is drawn at once.
        setHandlerProgress(handlerSetProgress);
        
        // Check if we display ads (only in Lite version) - ONLY LEADBOLT ADS HERE
        boolean DISPLAY_ADS=true;
        if (DISPLAY_ADS && Lite.isLite) leadBoltAppWallAd=new AdLeadBoltAppWall(this);
        else ((TextView)findViewById(R.id.computeProjectAdditionalText)).setText("");

        // Verify a condition that could have appeared here before time
        if (state==STATE_INVALID) this.dismiss();

	}

    private AdLeadBoltAppWall leadBoltAppWallAd=null;

    // For updating the progress
    public Handler handlerSetProgress=new Handler()
	{	
		@Override
		public void handleMessage(Message msg)
		{
			// The message code is the stage itself, as sent by postProgress through obtainMessage.
			int newstate=msg.what;
            updateProgress(newstate);
			if (newstate==STATE_FINISHED_LDI || newstate==STATE_INVALID) dismiss();
		}
	};
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
        active=false;
        // This screen's handler stops taking stages, so late messages reach no destroyed screen.
        if (staticHandlerSetProgress==handlerSetProgress) setHandlerProgress(null);
        handlerSetProgress.removeCallbacksAndMessages(null);
        // Resets the shared stage so the next screen starts from the first stage rather than from
        // a finished or failed one.
        state=STATE_INIT;
	} // onDestroy

	@Override
	public void onResume()
	{
		super.onResume();
        // Redraws the stored stage, which may have changed while the screen was not visible.
        updateProgress(state);
	} // onResume
	
	void updateProgress(int updated_state)
	{
		state=updated_state;
        // Stages not matched here, such as STATE_WAITING_RESPONSE, keep the previous title; the
        // explanation only changes at STATE_INIT and STATE_STARTING_LDI and otherwise carries
        // over.
        switch (state)
        {
            case STATE_INIT:
                currentMessage="Checking server availability";
                currentExplanation="3D Camera is using a the power of a dedicated server to compute the depth of your scene. It would take too much time on your phone!";
                break;
            case STATE_FINISHED_UPLOAD:
                currentMessage="Server is computing scene depth";
                break;
            case STATE_FINISHED_DOWNLOAD:
                currentMessage="Depth downloaded";
                break;
            case STATE_STARTING_UPLOAD:
                currentMessage="Uploading pictures to server";
                break;
            case STATE_STARTING_DOWNLOAD:
                currentMessage="Downloading depth information";
                break;
            case STATE_STARTING_LDI:
                currentMessage="Rendering high-resolution scene";
                currentExplanation=AppControl.appName+" is converting your 2D picture into a 3D scene using the provided depth information. This operation is done offline.";
                break;
            case STATE_FINISHED_LDI:
                currentMessage="Scene computed";
                break;
            case STATE_WAITING_RESPONSE:
                break;
            case STATE_INVALID:
                break;
        }
        refresh();
	}
	
	public static void setHandlerProgress(Handler handler)
	{
		staticHandlerSetProgress=handler;
	}
	
	static Handler staticHandlerSetProgress=null;
	public static void postProgress(int i)
	{
        // Set before posting, so the stage is kept even when no handler exists yet, and the
        // screen's reset on finishing is not overwritten afterwards.
        state=i;
		// Messages are handled on the thread whose looper the handler was built on, so workers
		// never touch the views directly.
		if (staticHandlerSetProgress!=null) staticHandlerSetProgress.sendMessage(staticHandlerSetProgress.obtainMessage(i));
	}
	


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    String currentMessage;
    String currentExplanation;

	void refresh()
	{
		if (active)
		{
			Log.v("COMPUTEPROJECT","refresh: "+currentMessage);

			progressDialog.setProgress(state);
			titleTextView.setText(currentMessage);
            explanationTextView.setText(currentExplanation);
		}
	}
	
	// Closes the activity if it is still active
	public void dismiss()
	{
		if (active) finish();
	}


}
