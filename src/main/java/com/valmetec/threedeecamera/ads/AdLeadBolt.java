/*
 * Loads an ad through the ad SDK controller once the activity's root view processes a posted task,
 * and reports ad events to GoogleAnalytics. Closed, clicked, loaded and failed events each send
 * their own path; progress and completed events are ignored. remove destroys the ad only once the
 * controller exists.
 */
package com.valmetec.threedeecamera.ads;

import android.view.View;

import com.Leadbolt.AdController;
import com.Leadbolt.AdListener;
import com.valmetec.threedeecamera.ComputeProject;
import com.valmetec.threedeecamera.tools.GoogleAnalytics;

public class AdLeadBolt implements AdListener{

	private AdController leadboltController = null;
	/**
	 * Holds this so the Runnable below can pass the enclosing object as the listener, since this
	 * inside the Runnable is the Runnable itself.
	 */
	final AdListener listener = this;
	public AdLeadBolt(final ComputeProject called_activity)
	{
        View view = called_activity.findViewById(android.R.id.content).getRootView();
        // Creation is deferred to the view's message queue, so leadboltController stays null until
        // the posted task runs.
        view.post(new Runnable() {
                public void run() {
        			leadboltController = new AdController(called_activity, "YOUR_LEADBOLT_SECTION_ID", listener);
        			leadboltController.setAsynchTask(true);
        			leadboltController.loadAd();
                }
            });
	}
	
	public void remove()
	{
		// A call before the posted task has run finds null and destroys nothing.
		if (leadboltController != null)
		{
			leadboltController.destroyAd();
		}
	}
	
	@Override
    public void onAdProgress()
    {

    }

    @Override
    public void onAdClosed()
    {
    	GoogleAnalytics.entering("/leadbolt/closed");
    }

    @Override
    public void onAdCompleted()
    {

    }

    @Override
    public void onAdClicked()
    {
    	GoogleAnalytics.entering("/leadbolt/clicked");
    }

    @Override
    public void onAdLoaded()
    {
    	GoogleAnalytics.entering("/leadbolt/displayed");
    }

    @Override
    public void onAdFailed()
    {
    	GoogleAnalytics.entering("/leadbolt/failed");
    }

}
