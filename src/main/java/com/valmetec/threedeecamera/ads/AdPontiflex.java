/*
 * Shows an ad page from the app's assets in the activity's webviewAd WebView. JavaScript,
 * automatic image loading and DOM storage are enabled for the page, and one analytics hit is sent
 * on construction. onFailure and remove have empty bodies.
 */
package com.valmetec.threedeecamera.ads;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valmetec.threedeecamera.ComputeProject;
import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.tools.GoogleAnalytics;
import com.valmetec.genericcode.Log;

public class AdPontiflex {
	
	private WebView mPontiflexView;

	public AdPontiflex(ComputeProject called_activity)
	{
		Log.v(getClass().getSimpleName(), "new AdPontiflex()");
		GoogleAnalytics.entering("/pontiflex/loaded");
		
        // findViewById returns null if the activity's current layout has no webviewAd view.
        mPontiflexView = (WebView) called_activity.findViewById(R.id.webviewAd);
        mPontiflexView.setVisibility(View.VISIBLE);
        mPontiflexView.getSettings().setJavaScriptEnabled(true);
        mPontiflexView.getSettings().setLoadsImagesAutomatically(true);
        // A WebChromeClient lets the page's JavaScript dialogs and progress events be handled by
        // the WebView.
        mPontiflexView.setWebChromeClient(new WebChromeClient());
        mPontiflexView.getSettings().setDomStorageEnabled(true);
        mPontiflexView.loadUrl("file:///android_asset/ads/pontiflex.html");
      
	}
	
	public void onFailure()
	{

	}
	public void remove()
	{
		
	}

}
