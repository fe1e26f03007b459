package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valmetec.genericcode.Log;

// AccelerometerCompass uses both the (3-axis) Accelerometer and Compass a bit in order to
// correctly shoot pictures from a fixed position.
// It includes some basic smoothing/averaging of sensor data.
//
public class AccelerometerCompass implements SensorEventListener {

  Activity activity;

  private SensorManager mSensorManager; // getSystemService(Context.SENSOR_SERVICE)

  // Number of points used for averaging (accelerometer: last few points, compass: last few seconds)
  //
  static final int SMOOTH_ACCELEROMETER = 5;
  static final int SMOOTH_COMPASS = 20;
  /**
   * The buffers are sized to the longer window so one shift loop serves both sensors; index 0 is
   * always the newest sample.
   */
  static final int LARGEST_BUFFER = Math.max(SMOOTH_ACCELEROMETER,SMOOTH_COMPASS);

  // buffer for accelerometer data, and compass data as well
  private float mGData[][] = new float[LARGEST_BUFFER][3];
  /**
   * Both buffers start as zeros, so averages are pulled towards zero until LARGEST_BUFFER samples
   * have arrived.
   */
  private float mMData[][] = new float[LARGEST_BUFFER][3];

  // Temporary variables for compass
  private float mR[] = new float[16];
  /**
   * Reused scratch arrays, so the compass methods are not safe to call from two threads at once.
   */
  private float mOutR[] = new float[16];
  private float mI[] = new float[16];
  private float mOrientation[] = new float[3];

  // Compass == false if at some point the compass is not available
  public boolean hasCompass;

  // A few used only if at some point we are shooting a pair of pictures, and take as reference the
  // compass position
  private final float totallyApproximatedAngleShift = 0.01f; // the magnetometer sensor is off anyway.
  /**
   * Azimuth in radians saved by saveCompassPosition, compared against by isCompassInRange.
   */
  public float savedPosition = 0f;
  public float savedError = 0f;

  // orientation and the only values currently available
  public int orientation = 0;
  static public final int ORIENTATION_UNDEFINED = 0;
  static public final int ORIENTATION_PORTRAIT = 1;
  static public final int ORIENTATION_LANDSCAPE = 2;

  public AccelerometerCompass(Activity called_activity) {
    activity = called_activity;
    mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
  }


  // When we start filming, we register the sensors, and when we stop filming, we remove them
  public void onResume() {
    Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // SENSOR_DELAY_GAME gives a fast sample rate, so the 20-sample compass window spans only a
    // short time.
    mSensorManager.registerListener(this,gsensor, SensorManager.SENSOR_DELAY_GAME);
    try {
      // Try to enable Compass if possible
      Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
      // A device without a magnetic field sensor, or a failed registration, has no compass.
      hasCompass = msensor != null && mSensorManager.registerListener(this,msensor, SensorManager.SENSOR_DELAY_GAME);
    }
    catch (Exception e) {
      // Compass not available, and application continues
      hasCompass = false;
      Log.e("COMPASS", "could't open the compass");
    }
  }
  public void onPause() {
    // Unregisters both sensors at once; the buffers keep their last samples until the next
    // onResume.
    mSensorManager.unregisterListener(this);
  }
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }


  // In a smoothed way, these retrieve the G force on 3 axis:
  // returnSmoothValues tries to average a few past values
  private float returnSmoothValues(int whichAxis) {
    float res=0;
    for (int i=0; i<SMOOTH_ACCELEROMETER; i++) {
      res += mGData[i][whichAxis];
    }
    // Always divides by SMOOTH_ACCELEROMETER, e.g. 1 real sample of 9.8 and 4 zeros gives 1.96.
    return res/SMOOTH_ACCELEROMETER;
  }
  public float getAccelX() {
    return returnSmoothValues(0);
  }
  public float getAccelY() {
    return returnSmoothValues(1);
  }
  public float getAccelZ() {
    return returnSmoothValues(2);
  }

  // Returns the RMS of the 3-axis accelerometer over the last few samples
  public float getAccelG() {
    float res=0;
    for (int i=0; i<SMOOTH_ACCELEROMETER; i++) {
      for (float aData : mGData[i]) {
        res += aData*aData;
      }
    }
    // Square root of the summed squares over the samples, i.e. the root of the mean squared
    // magnitude; a steady 9.8 on one axis gives 9.8.
    return (float)Math.sqrt(res/SMOOTH_ACCELEROMETER);
  }


  public boolean isCompassAvailable() {
    return hasCompass;
  }


  // Returns the averaged azimuth (in radians)
  public float meanCompass() {
    return meanCompass(SMOOTH_COMPASS);
  }

  //
  // The spherical coordinate differences of two rotations around z (viewing angle).
  //
  public static float angularDifference(double ang1, double ang2) {
    float diff;
    // Pairs on opposite sides of the ±pi seam get their difference through the short way round,
    // e.g. 3.0 and -3.0 gives about -0.28, and -3.0 and 3.0 about 0.28.
    if (ang2 < -Math.PI/2 && ang1 > Math.PI/2)
      diff = ((float)ang1-(float)Math.PI) - ((float)ang2+(float)Math.PI);
    else if (ang1 < -Math.PI/2 && ang2 > Math.PI/2)
      diff = ((float)ang1+(float)Math.PI) + ((float)Math.PI-(float)ang2);
    else {
      // Otherwise wraps the plain difference into [-pi, pi].
      diff = (float)ang1 - (float)ang2;
      while (diff > Math.PI)  diff -= 2*Math.PI;
      while (diff < -Math.PI) diff += 2*Math.PI;
    }
    return diff;
  }

  // Average the last (few) values from the compass and return the azimuth in radians:
  public float meanCompass(int smoothFactor) {
    double sin=0, cos=0;
    for (int i=0; i<smoothFactor; i++) {
      // Accelerometer and magnetometer samples are paired by buffer index, not by timestamp.
      // smoothFactor must not exceed LARGEST_BUFFER (20) or the index goes out of range.
      SensorManager.getRotationMatrix(mR, mI, mGData[i], mMData[i]);
      // Remapping X and Z measures the azimuth for a phone held upright, facing the camera
      // direction.
      SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X,
          SensorManager.AXIS_Z, mOutR);
      SensorManager.getOrientation(mOutR, mOrientation);
      // The mean of the azimuths' directions, so readings on both sides of ±pi average to
      // around pi rather than 0.
      sin += Math.sin(mOrientation[0]);
      cos += Math.cos(mOrientation[0]);
    }
    return (float)Math.atan2(sin, cos);
  }

  // Compute the standard deviation of all the available compass values:
  public float stddevCompass() {
    float average = meanCompass();
    float sd=0;

    for (int i=0; i<SMOOTH_COMPASS; i++) {
      // azimuth
      SensorManager.getRotationMatrix(mR, mI, mGData[i], mMData[i]);
      SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X,
          SensorManager.AXIS_Z, mOutR);
      SensorManager.getOrientation(mOutR, mOrientation);

      // Spread is measured against meanCompass(), which recomputes the whole window first; the
      // difference is taken the short way round the ±pi seam.
      float diff = angularDifference(mOrientation[0], average);
      sd += diff*diff;
    }
    sd /= SMOOTH_COMPASS;

    return (float)Math.sqrt(sd);
  }

  public void saveCompassPosition() {
    saveCompassPosition(true);
  }

  // Remember where we were pointing (useful when we're about to take several pictures from same position)
  public void saveCompassPosition(boolean degradeForViewingAngleDifference) {
    // When degrading, a fixed 0.01 rad is added to the saved azimuth.
    savedPosition = meanCompass() + (degradeForViewingAngleDifference ? totallyApproximatedAngleShift : 0);
    savedError = stddevCompass();
  }

  // Check if we're pointing in same direction as "savedPosition" in smoothed sensors data
  // Tolerance is three standard deviations, capped at 2 radians
  public boolean isCompassInRange() {
    // A zero savedError (identical samples) makes the tolerance 0, so only an exact match passes.
    return Math.abs(angularDifference(meanCompass(), savedPosition)) <= Math.min(savedError*3, 2.0f);
  }

  // Stores the new accelerometer or magnetometer sample
  @Override
  public void onSensorChanged(SensorEvent event) {

    // Conditionnal switch: reading either acceler-ometer or mag-netometer
    float[][] arrayToUpdate;
    // Only the two registered sensor types are stored; any other event is ignored.
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        arrayToUpdate = mGData;
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        arrayToUpdate = mMData;
        break;
      default:
        return;
    }

    // G or magnetic field: we push back the older values in the buffer
    for (int i=LARGEST_BUFFER-2; i>=0; i--) {
      System.arraycopy(arrayToUpdate[i],0,arrayToUpdate[i+1],0,3);
    }
    // Only the first 3 values are copied, the x, y and z axes.
    System.arraycopy(event.values,0,arrayToUpdate[0],0,3);
  }
}
