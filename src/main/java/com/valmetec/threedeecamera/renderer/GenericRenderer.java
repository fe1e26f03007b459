/*
 * Sets up an OpenGL ES 1.x renderer that places the camera and then hands all drawing to an
 * AbstractPlayer. Each frame, onDrawFrame adds the elapsed seconds to a running clock and clears
 * the colour and depth buffers. It then builds the modelview matrix according to moveMode and
 * calls listener.mainLoopIteration. onSurfaceCreated must run before the first frame: it starts
 * the clock, calls listener.setup and sets the clear and depth state. onSurfaceChanged sets the
 * viewport and lets the listener set its projection. Other classes change the camera through the
 * public angle, zoom, mode and updateGrid fields.
 */
package com.valmetec.threedeecamera.renderer;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Message;

import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.player.AbstractPlayer;
import com.valmetec.threedeecamera.player.DMap;
import com.valmetec.threedeecamera.tools.AccelerometerCompass;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GenericRenderer implements GLSurfaceView.Renderer {

	/**
	 * Angular speed in radians per second of the tilt axis in Auto mode, so at 1.0 the axis makes
	 * one full turn in about 6.28 seconds.
	 */
	private static final float SPEED_AUTOMOVE = 1.0f;

	/**
	 * Seconds accumulated across all frames; only Auto mode reads it.
	 */
	float time = 0;
	/**
	 * Set in onSurfaceCreated so that the first frame's delta is measured from surface creation.
	 */
	long lastFrameStart;
	private final AbstractPlayer listener;
	private GLSurfaceView glSurface;
	private AccelerometerCompass accelCompass;
	/** angles de rotation */
	public float mAngleX = 0, mAngleY = 0;
	public float zoomFactor = 0;
	public static final float ZOOM_SMOOTH = .001f;
	/**
	 * Raised by TuningDialog when the depth coefficient changes; this class only holds the flag.
	 */
	public boolean updateGrid = false;
	public MoveMode moveMode = MoveMode.Touch;
	/**
	 * Remembers the state of the previous frame, so the compass reference is saved only on the
	 * transition to upright, not on every upright frame.
	 */
	boolean phoneIsVertical = false;
	/** taille de la scene */
	private int width, height;

	public GenericRenderer(GLSurfaceView glSurface,
			AccelerometerCompass accelCompass, AbstractPlayer listener) {
		super();
		this.glSurface = glSurface;
		this.accelCompass = accelCompass;
		this.listener = listener;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (listener != null) {

			long currentFrameStart = System.nanoTime();
			// Nanoseconds to seconds; a 16,666,667 ns frame adds about 0.0167.
			time += (currentFrameStart - lastFrameStart) / 1E9f;
			lastFrameStart = currentFrameStart;

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			float eye_x;
			float eye_y;
			float eye_z;
			float SLOW_DEPL_FACTOR = 3f; /* rapport de vitesse x,y */
			// Touch angles map linearly to eye offsets: mAngleX of 45 gives eye_x 0.5.
			eye_x = mAngleX / 90f;
			eye_y = mAngleY / 90f;
			// A zoomFactor of 1000 moves the eye from -3 to -2.
			eye_z = -3 + zoomFactor * ZOOM_SMOOTH;
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			switch (moveMode) {
			case Auto:
				// Auto ignores the touch eye: it pushes the scene back 3 units, flips it about X,
				// then tilts it 20 degrees about an axis in the XY plane whose direction turns
				// with time, which gives a wobble.
				gl.glTranslatef(0f, 0f, -3f);
				gl.glRotatef(180f, 1f, 0f, 0f);
				gl.glRotatef(20f, (float) Math.sin(time * SPEED_AUTOMOVE),
						(float) Math.cos(time * SPEED_AUTOMOVE), 0f);
				break;
			// The look-at target moves to only a third of the eye's X offset, so the view pivots
			// around the background depth instead of sliding flat; the up vector is -Y.
			case Touch:
				// lookat eye_x, eye_y, eye_z, dir_x, dir_y, dir_z, up_x, up_y,
				// up_z
				GLU.gluLookAt(gl, eye_x, eye_y, eye_z, eye_x / SLOW_DEPL_FACTOR,// Point d'ancrage
						0.0f, DMap.background_z, 0.0f, -1.0f, 0.0f);// Ou est le
																		// haut
				break;
			case Accelerometer:
				float x, y, z;
				// Portrait and undefined orientations read the axes as they are; any other
				// orientation swaps the X and Y readings.
				if (accelCompass.orientation == AccelerometerCompass.ORIENTATION_PORTRAIT
						|| accelCompass.orientation == AccelerometerCompass.ORIENTATION_UNDEFINED) {
					x = accelCompass.getAccelX();
					y = accelCompass.getAccelY();
					z = accelCompass.getAccelZ();
				} else {
					y = accelCompass.getAccelX();
					x = accelCompass.getAccelY();
					z = accelCompass.getAccelZ();
				}
				float reversal_coeff = .75f;
				// The threshold is 0.75 × 9.81 ≈ 7.36 m/s²; a larger Y reading means the phone is
				// held nearly upright.
				if (y > (9.81f * (reversal_coeff))) {
					if (phoneIsVertical == false) {
						phoneIsVertical = true;
						accelCompass.saveCompassPosition(false);
						// Without a compass the upright pose cannot be used, so a hint is posted
						// through the activity's toast handler; this cast requires the listener to
						// be a GameActivity.
						if (!accelCompass.isCompassAvailable()) {
							Message msg = new Message();
							msg.obj = "Hold the phone flat, parallel to the ground.";
							((GameActivity) listener).toastHandler
									.sendMessage(msg);
						}
					}
				} else {
					phoneIsVertical = false;
				}
				if (phoneIsVertical && accelCompass.isCompassAvailable()) {
					float compass_magnifier = 10f;
					// Heading drift from the saved reference replaces the X tilt, scaled by 10: a
					// difference of 0.1 gives x = -1.
					x = -AccelerometerCompass.angularDifference(
							accelCompass.meanCompass(),
							accelCompass.savedPosition)
							* compass_magnifier;
					// With y = 9 and z = 1 this gives 7.3575 - 8 ≈ -0.64, so leaning further back
					// keeps moving the eye.
					y = (9.81f * (reversal_coeff)) - (y - z);// Quand le
																// telephone est
																// presque
																// vertical,
																// utiliser
																// l'autre
																// direction
				}
				// Half the gravity magnitude normalises the tilt: with g = 4.905, x = 2.45 gives
				// an eye X of about -0.5.
				float g = accelCompass.getAccelG() / 2.0f;
				GLU.gluLookAt(gl, -x / g, -y / g, eye_z, eye_x / SLOW_DEPL_FACTOR,// Point d'ancrage
						0.0f, DMap.background_z, 0.0f, -1.0f, 0.0f);// Ou est le haut
				break;

			default:
				break;
			}
			listener.mainLoopIteration(this, gl);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.v("GENERICRENDERER", "onSurfaceCreated");

		if (listener != null) {
			// Reset here so that a recreated surface does not add the paused interval to time.
			lastFrameStart = System.nanoTime();
			listener.setup(this, gl);

			gl.glClearColorx(0x00, 0x00, 0x00, 0x0);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glClearDepthf(1.0f);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			// LEQUAL lets fragments at equal depth, such as coplanar passes, still draw.
			gl.glDepthFunc(GL10.GL_LEQUAL);

		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.v("GENERICRENDERER", "onSurfaceChanged");
		this.width = width;
		this.height = height;
		gl.glViewport(0, 0, width, height);
		glSurface.requestRender();

		// The listener sets the projection here because only this callback knows the new aspect
		// ratio.
		listener.setMatrices(gl, width, height);

	}
	
}
