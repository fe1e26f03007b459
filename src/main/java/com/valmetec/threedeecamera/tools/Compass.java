/*
 * Keeps a rolling history of readings from the default magnetic field sensor and derives a
 * per-axis mean and spread from it. The constructor registers a listener that writes each new
 * reading at index 0. savePosition records a reference from axis 1, and isInRange compares the
 * current axis-1 mean with it. release stops updates.
 */
package com.valmetec.threedeecamera.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Magnetic field sensor wrapper. Returns smoothed readings.
 * 
 *
 */
public class Compass {
	
	private final float totallyApproximatedAngleShift = 0.5f;

	public float savedPosition = 0.0f, savedError = 0.0f;
	public boolean hasCompass = false;

	/**
	 * Buffer of magnetic field values. New values are added to the "head" of
	 * magneticFieldBuffer.
	 */
	private int BUFFER_TIMESTEPS = 60;
	/**
	 * Statistics use only the newest 20 of the 60 buffered entries; slots not yet written stay
	 * zero, so early means are pulled toward zero.
	 */
	private int SMOOTH_GRANULARITY = 20;

	private float[][] magneticFieldBuffer = new float[BUFFER_TIMESTEPS][3];

	private SensorManager sman;
	private SensorEventListener magnetlistener;

	public Compass(final Context ctx) {
		try {
			sman = (SensorManager) ctx
					.getSystemService(Context.SENSOR_SERVICE);
			final Sensor magnetfield = sman.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			magnetlistener = new SensorEventListener() {

				@Override
				public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
					// NOP
				}

				@Override
				public void onSensorChanged(final SensorEvent event) {
					// Shifts from the end toward the front so each entry is copied before it is
					// overwritten; the oldest entry drops off.
					for (int i = BUFFER_TIMESTEPS - 2; i >= 0; i--)
						System.arraycopy(magneticFieldBuffer[i], 0, magneticFieldBuffer[i + 1], 0, 3);
					System.arraycopy(event.values, 0, magneticFieldBuffer[0], 0, 3);
				}
			};
			// hasCompass turns true only if the sensor is found and registration succeeds.
			hasCompass = magnetfield != null && sman.registerListener(magnetlistener, magnetfield, SensorManager.SENSOR_DELAY_GAME);
		} catch (final Exception e) {
			// Probably no compass...
			hasCompass = false;
			Log.e("COMPASS", "could't open the compass");
		}
	}

	// Stops the readings when the compass is no longer used.
	public void release() {
		if (hasCompass)
			sman.unregisterListener(magnetlistener);
	}

	public float mean(int i) {
		return mean(i,SMOOTH_GRANULARITY);
	}
	
	public float mean(int i, int steps) {
		float mean = 0.0f;

		for (int n = 0; n < SMOOTH_GRANULARITY; n++) {
			mean += magneticFieldBuffer[n][i];
		}
		return mean / SMOOTH_GRANULARITY;
	}

	public float stddev(int i) {
		float average = mean(i);
		float sumOfSquares = 0.0f;

		for (int n = 0; n < SMOOTH_GRANULARITY; n++) {
			sumOfSquares += (magneticFieldBuffer[n][i] - average) * (magneticFieldBuffer[n][i] - average);
		}
		return (float) Math.sqrt(sumOfSquares / SMOOTH_GRANULARITY);
	}

	public void savePosition() {
		// The fixed shift is added to the saved mean, so a later unchanged reading differs from
		// the saved position by that amount.
		savedPosition = mean(1) + totallyApproximatedAngleShift;
		savedError = stddev(1);
	}

	public boolean isInRange() {
		float dist = Math.abs(mean(1) - savedPosition);
		// Tolerance is three deviations capped at 2: savedError 0.4 gives 1.2, savedError 1 gives
		// 2, and savedError 0 gives 0.
		float max = Math.min(savedError * 3, 2.0f);
		return (dist <= max);
	}
}
