/*
 * Shows an app-wall ad: logs the visit to analytics, then makes the calling activity's ad WebView
 * visible and loads the ad page into it, all in the constructor.
 */
package com.valmetec.threedeecamera.ads;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valmetec.threedeecamera.ComputeProject;
import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.tools.GoogleAnalytics;

public class AdLeadBoltAppWall {
	
	private WebView mWebView;
	
	public AdLeadBoltAppWall(ComputeProject called_activity) {

	    // GoogleAnalytics
		GoogleAnalytics.entering("/leadboltAppWall/loaded");


	     // The ad view must be in the activity's current layout, since findViewById returns null
	     // when the id is not found.
	     mWebView = (WebView) called_activity.findViewById(R.id.webviewAd);
	     mWebView.setVisibility(View.VISIBLE);
	     // JavaScript and DOM storage are enabled so the loaded page's scripts can run.
	     mWebView.getSettings().setJavaScriptEnabled(true);
	     mWebView.getSettings().setLoadsImagesAutomatically(true);
	     mWebView.setWebChromeClient(new WebChromeClient());
	     mWebView.getSettings().setDomStorageEnabled(true);
	     mWebView.loadUrl("http://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID");  
	}
	
	public void remove() {
		
	}
	
	public void onFailure() {
		
	}
	

}
