/*
 * Reports app usage to Google Analytics through one static tracker that every method shares.
 * startAnalytics has to run first, because entering drops page views until the tracker is
 * non-null. enteringAsync passes the page name through a Handler, so the tracking call runs on the
 * Looper thread that Handler was bound to when this class was initialized.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.valmetec.genericcode.Log;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GoogleAnalytics {
	
	public static String trackerCode = "UA-XXXXXXXX-X";
	
	static GoogleAnalyticsTracker tracker = null;
	
	public static void startAnalytics(Activity called_activity)
	{
		tracker = GoogleAnalyticsTracker.getInstance();
        
        if (tracker != null) {
        	// The 20 is the tracker library's automatic dispatch period in seconds.
        	tracker.startNewSession(trackerCode, 20, called_activity);
        	// Records one "Starting" event with the app version as its label and a value of 1.
        	tracker.trackEvent("Starting","Click",AppControl.versionName,1);
        }
        else
        	Log.e("GOOGLEANALYTICS","tracker is null");
	}
	
	public static void entering(String line) {
		if (tracker != null)
			tracker.trackPageView(line);
	}
	
	public static void enteringAsync(String line) {
		Message msg = new Message();
		msg.obj = line;
		handlerEntering.sendMessage(msg);
	}
	
	public static Handler handlerEntering = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		    entering((String) msg.obj);
		}
	};
}
