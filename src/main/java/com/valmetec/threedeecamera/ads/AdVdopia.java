/*
 * Starts the video ad SDK with an app key, requests an in-app ad and shows it only if it is ready
 * right after loadAd returns. A listener is then registered, and every callback in it has an empty
 * body. No state is kept on the AdVdopia instance.
 */
package com.valmetec.threedeecamera.ads;

import com.valmetec.threedeecamera.ComputeProject;
import com.vdopia.client.android.VDO;
import com.vdopia.client.android.VDOAdObject;
import com.vdopia.client.android.VDOBannerView;

public class AdVdopia {
	
	/**
	 * Every event method has an empty body, so events from the SDK are received and dropped.
	 */
	class VdopiaEventListenr implements VDO.AdEventListener{

		@Override
		public void noInApp(VDOAdObject adObject) {

		}

		@Override
		public void noPreApp(VDOAdObject adObject) {

		}

		@Override
		public void playedInApp(VDOAdObject adObject) {

		}

		@Override
		public void playedPreApp(VDOAdObject adObject) {

		}

		@Override
		public void interstitialDidDismiss(VDOAdObject adObject) {

		}


		@Override
		public void interstitialWillShow(VDOAdObject adObject) {

		}

		@Override
		public void bannerTapEnded(VDOBannerView bannerView) {

		}

		@Override
		public void bannerTapStarted(VDOBannerView bannerView) {

		}

		@Override
		public void displayedBanner(VDOBannerView bannerView) {

		}

		@Override
		public void noBanner(VDOBannerView bannerView) {

		}
	};

	public AdVdopia(ComputeProject called_activity)
	{
		VDO.initialize("YOUR_VDOPIA_APP_KEY", called_activity);
		
		VDOAdObject obj = VDO.requestInApp(called_activity.getApplicationContext());
		obj.loadAd(3.0);

		// Readiness is checked once; this constructor makes no second attempt to display an ad
		// that was not ready.
		if(obj.isAdReady()){
			obj.displayAd();
		}
		
		
		// The listener is set after the ad request and display call in this constructor.
		VDO.setListener(new VdopiaEventListenr());
	}
}
