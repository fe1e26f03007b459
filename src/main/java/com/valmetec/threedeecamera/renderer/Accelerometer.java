package com.valmetec.threedeecamera.renderer;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * Accelerometer data.
 * 
 *
 */
public class Accelerometer implements SensorEventListener {
	/** Default gravity value used to seed the readings. */
	protected static final float	G = 15.0F;

	/** Accelerometer orientation. */
	public int						orientation	= Accelerometer.ORIENTATION_UNDEFINED;

	/** Accelerometer orientation (known). */
	public static final int			ORIENTATION_LANDSCAPE	= 2;

	/** Accelerometer orientation (known). */
	public static final int			ORIENTATION_PORTRAIT	= 1;

	/** Accelerometer orientation (undetermined). */
	public static final int			ORIENTATION_UNDEFINED	= 0;

	/**
	 * Get the best accelerometer available.
	 * 
	 * @param sm
	 *            The SensorManager instance to use.
	 * @return Sensor The best accelerometer.
	 */
	public final static Sensor getBestAccel(final SensorManager sm) {
		// Returns null when no accelerometer is listed. The finest one, with the smallest
		// resolution step, is kept; on equal resolution the first sensor listed is kept.
		final List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
		float bestResolution = Float.POSITIVE_INFINITY;
		Sensor toUse = null;
		for (final Sensor sensor : sensors) {
			if (sensor.getResolution() < bestResolution) {
				toUse = sensor;
				bestResolution = sensor.getResolution();
			}
		}

		return toUse;
	}

	/** SensorManager instance. */
	private final SensorManager		sensorManager;
	/** Sensor instance. */
	protected final Sensor			sensor;

	/** Currently active state. */
	private boolean					isActive	= false;
	/** True if our listener is registered. */
	private boolean					isListening	= false;
	/** Sensor data. New data are enqueued from the Front of the array. */
	protected final float[][]		values;
	/** Smooth amount. How much tu smooth out the data. */
	static final int				SMOOTH_ACCEL	= 3;

	/**
	 * Constructor.
	 * 
	 * @param act
	 *            The Activity.
	 * @param defaultVal
	 *            Initial values for the newest reading.
	 */
	public Accelerometer(final Activity act, float[] defaultVal) {
		// The sensor is chosen here once and is never re-chosen later.
		sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		sensor = getBestAccel(sensorManager);
		// Init our smooth data
		values = new float[SMOOTH_ACCEL][3];
		// Seed the newest entry with the given values.
		values[0] = defaultVal;
		
	}
	public Accelerometer(final Activity act) {
		// Seeds only the newest row with gravity on Z; the older rows start at zero.
		this(act,new float[] { 0, 0, Accelerometer.G });
	}

	/** Return a smoothed value
	 * 
	 * @param pos
	 *            The axis index.
	 * @return The average of the buffered values on that axis.
	 */
	private float returnSmoothValues(int pos) {
		float r = 0.f;
		for (int i = 0; i < SMOOTH_ACCEL; i++) {
			r += values[i][pos];
		}
		// Plain mean over all buffered rows. With the default seed {0,0,15} and two zero rows,
		// getZ() gives 5 until readings arrive.
		return r / SMOOTH_ACCEL;
	}

	/**
	 * Get current total G force.
	 * 
	 * @return float The current total G Force amount.
	 */
	public float getG() {
		float sum = 0;
		for (int i = 0; i < 3; ++i) {
			for (float c : values[i]) {
				sum += c * c;
			}
		}
		// Root mean square over the rows. A single row (0,0,15) with two zero rows gives
		// sqrt(225/3) ≈ 8.66.
		return (float) Math.sqrt(sum / 3);
	}

	/**
	 * Return the acceleration on the X axis.
	 * 
	 * @return float The X value.
	 */
	public float getX() {
		return returnSmoothValues(0);
	}

	/**
	 * Return the acceleration on the Y axis.
	 * 
	 * @return float The Y value.
	 */
	public float getY() {
		return returnSmoothValues(1);
	}

	/**
	 * Return the acceleration on the Z axis.
	 * 
	 * @return float The Z value.
	 */
	public float getZ() {
		return returnSmoothValues(2);
	}

	/**
	 * @return the isActive
	 */
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Returns true if our listeners are actually listening.
	 * 
	 * @return boolean True if listening.
	 */
	public boolean isListening() {
		return isListening;
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		// NOP
	}

	/**
	 * Unregisters the sensor listener if it is registered.
	 */
	public void onPause() {
		if (isListening) {
			sensorManager.unregisterListener(this);
			isListening = false;
		}
	}

	/**
	 * Registers the sensor listener if active and not yet registered.
	 */
	public void onResume() {
		// Registers only while active. isListening stops a second registration of the same
		// listener.
		if (isActive) {
			if (!isListening) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
				isListening = true;
			}
		}
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {

		// Walks from the oldest pair down, so each row is copied on before it is overwritten. With
		// 3 rows, row1 goes to row2 and then row0 goes to row1. Contents are copied, not
		// references, so rows stay separate arrays.
		for (int i = SMOOTH_ACCEL - 2; i>=0; i--)
			System.arraycopy(values[i], 0, values[i + 1], 0, 3);

		/* Copy the new values into values[0] */
				System.arraycopy(event.values, 0, values[0], 0, 3);
	}

	/**
	 * @param isActive the isActive to set
	 */
	public void setActive(final boolean isActive) {
		if (isActive) {
			start();
		} else {
			stop();
		}
	}

	/**
	 * Start accelerometer updates.
	 */
	public void start() {
		if (!isActive) {
			isActive = true;
			// isActive must be set first, since onResume registers nothing while inactive.
			onResume();
		}
	}

	/**
	 * Stop accelerometer updates.
	 */
	public void stop() {
		if (isActive) {
			// Unregisters while still marked active. onPause itself checks only isListening.
			onPause();
			isActive = false;
		}
	}
}
