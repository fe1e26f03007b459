/*
 * Background loop that asks the overlay view to redraw about ten times a second while active is
 * true. postInvalidate lets this non-UI thread schedule the redraw on the UI thread. active must
 * be set to true before start(), or run returns at once. Setting it to false ends the loop after
 * the current sleep.
 */
package com.valmetec.threedeecamera.tools;

import com.valmetec.threedeecamera.camera.TakePicturesSpecific;

public class PreviewThread extends Thread {
	private PreviewDrawOnTop view;
	private AccelerometerCompass compass;
	TakePicturesSpecific takePicturesActivity;
	public boolean active = false;
	static final boolean enforceCompass = false;
	static final long FPS = 10;

	public PreviewThread(PreviewDrawOnTop view, AccelerometerCompass compass, TakePicturesSpecific takePicturesActivity) {
		this.view = view;
		this.compass = compass;
		this.takePicturesActivity = takePicturesActivity;
	}

	@Override
	public void run() {
		// The frame budget is 1000/10 = 100 ms, minus the time spent posting. A non-positive
		// remainder still sleeps 10 ms, so the loop never spins. Interrupts are swallowed, so only
		// active stops the loop.
		long ticksPS = (1000 / FPS);
		long startTime;
		long sleepTime;

		while (active) {

			startTime = System.currentTimeMillis();
			view.postInvalidate();
			sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
			try {
				if (sleepTime > 0)
					sleep(sleepTime);
				else
					sleep(10);
			} catch (Exception e) {
			}
		}
	}
}
