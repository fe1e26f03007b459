package com.valmetec.threedeecamera.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerCompassTest {
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	/** A window of readings of an upright phone whose camera points at the given headings in turn
	 * (radians from north, east positive), under a field 30 north and 40 down. */
	void point(AccelerometerCompass compass, double... headings) {
		for (int i = 0; i < 20; i++) {
			double h = headings[i % headings.length];
			compass.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.81f, 0 }).build());
			compass.onSensorChanged(SensorEventBuilder.newBuilder(magnetometer,
					new float[] { (float) (-30 * Math.sin(h)), -40, (float) (-30 * Math.cos(h)) }).build());
		}
	}

	@Test
	public void headingsAcrossTheSouthSeamStaySouth() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		AccelerometerCompass compass = new AccelerometerCompass(activity);
		compass.onResume();
		assertTrue(compass.hasCompass);

		// facing south, the readings jitter across the seam at +-pi
		point(compass, Math.PI - 0.05, -Math.PI + 0.05);
		compass.saveCompassPosition(false);
		assertEquals(Math.PI, Math.abs(compass.savedPosition), 0.01);
		assertEquals(0.05, compass.savedError, 0.01);
		// turned a little, just past the seam: the same heading
		point(compass, -Math.PI + 0.02);
		assertTrue(compass.isCompassInRange());
	}
}
