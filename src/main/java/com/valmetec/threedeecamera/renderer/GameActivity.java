package com.valmetec.threedeecamera.renderer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.valmetec.genericcode.Log;
import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.Share;
import com.valmetec.threedeecamera.player.AbstractPlayer;
import com.valmetec.threedeecamera.tools.AccelerometerCompass;
import com.valmetec.threedeecamera.tools.GoogleAnalytics;
import com.valmetec.threedeecamera.tools.Lite;
import com.valmetec.threedeecamera.tools.Project;

public abstract class GameActivity extends Activity implements View.OnTouchListener, AbstractPlayer {

    public static int activityMenu = R.menu.player;
    
    public static final int GROW = 0;
    public static final int SHRINK = 1;
    
    public GenericRenderer renderer;
    private Preferences prefs;
    private GLSurfaceView glSurface;
    private AccelerometerCompass accelCompass;
    
	private int touchX;
    private int touchY;
    private boolean isTouched;
    
    /**
     * Dragging 320 px rotates 180 degrees. With the 0.5 softening below, the same drag turns only
     * 90 degrees, which matches one full clamp range.
     */
    private static final float TOUCH_SCALE_FACTOR = 180.0f / 320;
    private static final float SOFTENING_ROTATION_FACTOR = 0.5f;
    private static final float MIN_ANGLEX = -90.0f;
	private static final float MAX_ANGLEX = 90.0f;
	private static final float MIN_ANGLEY = -90.0f;
	private static final float MAX_ANGLEY = 90.0f;

	private float mPreviousX;
    private float mPreviousY;
    long startTouchDownTime = 0;
    long totalMoved = 0;


    private static final float ZOOM_MIN = -999.99994f;
	private static final float ZOOM_MAX = 999.99994f;
	//variables for handling multitouch
	float xCur, xPre, xSec; //x,y positions of the first finger (current and previous) and of the second finger
    float yCur, yPre, ySec; 
    float distCur, distPre = -1, distDelta;
	int mTouchSlop;
	
	public int getTouchX() {
		return touchX;
	}

	public int getTouchY() {
		return touchY;
	}

	public boolean isTouched() {
		return isTouched;
	}

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleAnalytics.entering("/render");
        // Create an OpenGL view.
        accelCompass = new AccelerometerCompass(this);
        setContentView(R.layout.player);
        
        glSurface = (GLSurfaceView) findViewById(R.id.glSurface);
        // false asks for a config without a depth buffer.
        glSurface.setEGLConfigChooser(false);
        renderer = new GenericRenderer(glSurface, accelCompass, this);
        glSurface.setRenderer(renderer);
        glSurface.setOnTouchListener(this);
        
        // The handler is created on the UI thread, so other threads can post a String as msg.obj
        // and the toast is shown on the UI thread.
        toastHandler = new Handler() {
            public void handleMessage(Message msg) {
                String message = (String)msg.obj;
                Toast.makeText(GameActivity.this, message, Toast.LENGTH_LONG).show();
            }
        };
        prefs = new Preferences(this);
        String sModeMove = prefs.getGlobal("moveMode", "Accelerometer"); 
        // MoveMode.valueOf throws IllegalArgumentException if the stored name matches no constant.
        // The default "Accelerometer" must stay a valid constant name.
        setMoveMode(sModeMove);     
    }
    
    public Handler toastHandler;

    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(activityMenu, menu);
        // A menuId of -1 marks a mode with no menu entry, so there is nothing to check.
        if(renderer.moveMode.menuId != -1) {
            menu.findItem(renderer.moveMode.menuId).setChecked(true); 
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        String prefix = prefs.getGlobal("selectedProject");
        // Projects stored in assets cannot be shared, so the share entry is hidden for them.
        menu.findItem(R.id.mShare).setVisible(!Project.isInAssets(prefix));
        return true;
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Move modes form one checkable group. Each item id is matched to the MoveMode whose
        // menuId equals it.
        if(item.getGroupId() == R.id.gMoveMode) {
            item.setChecked(true);
            for(MoveMode move : MoveMode.values()) {
                if(move.menuId == item.getItemId()) {
                    setMoveMode(move);
                }
            }

        } else if(item.getItemId() == R.id.mSettings) {
            Log.v("GAMEACTIVITY", "executing tuning dialog");
            TuningDialog tuner = new TuningDialog(this, renderer);
            tuner.show();
        } else if(item.getItemId() == R.id.mShare) {
            Log.v("GAMEACTIVITY", "opening sharing activity inside player");
            String prefix = prefs.getGlobal("selectedProject");
            // Sharing is allowed for a project that is already shared, or while the Lite share
            // limit has not been reached.
            if(Project.isShared(prefix) || !Lite.tooManySharedProjects(this)) {
            	Intent myIntent = new Intent(this, Share.class);
            	// A negative request code means onActivityResult is not called for this launch.
            	startActivityForResult(myIntent, -1);
            }
        } else if(item.getItemId() == R.id.mExit) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    @Override protected void onPause() {
        super.onPause();
        // The following call pauses the rendering thread.
        // If your OpenGL application is memory intensive,
        // you should consider de-allocating objects that
        // consume significant memory here.
        glSurface.onPause();
        // The sensors are stopped together with the render thread, so they do not keep running
        // while the activity is hidden.
        accelCompass.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        accelCompass.onResume();
        // The following call resumes a paused rendering thread.
        // If you de-allocated graphic objects for onPause()
        // this is a good place to re-allocate them.
        glSurface.onResume();
        glSurface.requestRender();
    }
    
    
    @Override public boolean onTouch(View v, MotionEvent event) {
        // Only the first pointer sets the touch position. The second finger is read in multiTouch.
        touchX = (int)event.getX(0);
        touchY = (int)event.getY(0);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isTouched = true;
                startTouchDownTime = event.getEventTime();
                totalMoved = 0;
                break;
            case MotionEvent.ACTION_UP:
            	isTouched = false;
                // -1 turns off the long-press check below until the next ACTION_DOWN.
                startTouchDownTime = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = touchX;
                float y = touchY;
                float dx = x - mPreviousX;
                float dy = y - mPreviousY;
                // The finger's total path length is added up, not its net displacement. A
                // back-and-forth wiggle therefore counts toward the 85 px limit.
                totalMoved += Math.sqrt((dx*dx) + (dy*dy));
                // A pinch only zooms and returns early: no rotation, no render requested for this
                // event, and the previous position follows the first finger.
                if (multiTouch(event)) {
                   mPreviousX = touchX;
                   mPreviousY = touchY;
                   return true;
                }
                // For example, a 64 px horizontal drag adds 64 * 0.5625 * 0.5 = 18 degrees.
                renderer.mAngleX += dx * TOUCH_SCALE_FACTOR * SOFTENING_ROTATION_FACTOR; // = 180.0f / 320
                renderer.mAngleY += dy * TOUCH_SCALE_FACTOR * SOFTENING_ROTATION_FACTOR;
                renderer.mAngleX = clamp(renderer.mAngleX, MIN_ANGLEX, MAX_ANGLEX);
                renderer.mAngleY = clamp(renderer.mAngleY, MIN_ANGLEY, MAX_ANGLEY);
                glSurface.requestRender();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pinch ends: the next one starts from its own first distance, and when the
                // first finger lifts, the finger left (the first from now on) is the previous
                // position.
                distPre = -1;
                if (event.getActionIndex() == 0) {
                    touchX = (int)event.getX(1);
                    touchY = (int)event.getY(1);
                }
                break;
        }
        
        mPreviousX = touchX;
        mPreviousY = touchY;
        
        // A single touch held longer than 1000 ms that has moved less than 85 px in total resets
        // the camera. The reset repeats on every later event while the finger stays down.
        if(startTouchDownTime != -1) { //this is for clever long-press reseting of default camera position (on single touch only)
	        long timeTouched = event.getEventTime() - startTouchDownTime;
	        if (timeTouched > 1000 && totalMoved < 85) { //the maximum movement distance allowed is 85
	        	resetAngles();
	        }
        }
        try {
        	// This blocks the UI thread for 40 ms per touch event, which limits how often touches
        	// are handled.
        	Thread.sleep(40); // do nothing for 40 milliseconds
        } catch(InterruptedException ex) {
        }
        
        
        return true;
    }
    
    /**
     * Restores the default view: no rotation, no zoom, and the Z tuning reset.
     */
    void resetAngles() {
    	renderer.mAngleX = 0;
		renderer.mAngleY = 0;    
		renderer.zoomFactor = 0;
		TuningDialog.resetZs();
    }
    
    /**
     * Returns value bounded to [min, max]. For example, clamp(120, -90, 90) gives 90.
     */
    float clamp(float value, float min, float max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}
    
    
    /**
	 * Method to deal with multiple touch events for zooming in and out
	 * 
	 * @param event
	 *            the MotionEvent object containing full information about the
	 *            event
	 * @return true if more than one finger touches the screen, false otherwise
	 */
	private boolean multiTouch(MotionEvent event) {

		// Returns true when two or more pointers are down. Zoom is then changed from the distance
		// between pointer 0 and pointer 1.
		int action;
		int mode;
		boolean hasHandledEvent = false;

		//if there are more then 1 fingers touching the screen this is not a single-touch event
		int fingers = event.getPointerCount();
		if (fingers > 1) { //multi-touch
			// get the x and y position of the first finger
			xCur = event.getX(0);
			yCur = event.getY(0);

			// get the x and y position of the second finger
			xSec = event.getX(1);
			ySec = event.getY(1);

			// calculate the distance between the fingers
			distCur = (float) Math.sqrt(Math.pow((xSec - xCur), 2.0) + Math.pow((ySec - yCur), 2.0));
			
			// distPre is -1 at the start of each pinch, so its first event only records the
			// distance and applies a delta of 0.
			if (distPre > -1) { //this is not the first time getting a multi-touch event
			    distDelta = distCur - distPre; //speed of pinch
			} else { //first multitouch event
			    distDelta = 0;
			}
			// pinch
			if ( Math.abs(distDelta) > mTouchSlop) {
				// setup the state of the multi-touch system
				if (distDelta > 0) { // fingers moving apart
					action = MotionEvent.ACTION_POINTER_1_DOWN;
					mode = GROW;
				} else if (distCur == distPre) { // position change of both fingers to the right or left
					action = MotionEvent.ACTION_MOVE;
					mode = SHRINK;
				} else { // fingers moving together
					action = MotionEvent.ACTION_POINTER_2_DOWN;
					mode = SHRINK;
				}
				
				switch (action) {
				case MotionEvent.ACTION_POINTER_1_DOWN:
					switch (mode) {
					case SHRINK:

					    // The zoom moves by the change of the finger distance since the last event,
					    // clamped to about ±1000.
					    renderer.zoomFactor -= Math.abs(distDelta);
						
						break;
					case GROW:

					    renderer.zoomFactor += Math.abs(distDelta);
						
						break;
					}
					renderer.zoomFactor = clamp(renderer.zoomFactor, ZOOM_MIN, ZOOM_MAX); 
					break;
				case MotionEvent.ACTION_POINTER_2_DOWN:
					switch (mode) {
					case SHRINK:
						
					    renderer.zoomFactor -= Math.abs(distDelta);
						
						break;
					case GROW:
						
					    renderer.zoomFactor += Math.abs(distDelta);
						
						break;
					}
					renderer.zoomFactor = clamp(renderer.zoomFactor, ZOOM_MIN, ZOOM_MAX); 
					break;
				case MotionEvent.ACTION_MOVE:
					// Moving
					switch (mode) {
					case GROW:

					    renderer.zoomFactor += Math.abs(distDelta);
						
						break;
					}
					renderer.zoomFactor = clamp(renderer.zoomFactor, ZOOM_MIN, ZOOM_MAX); 
					
					break;
				}
			}
			// remember the current position as the previous one
			xPre = xCur;
			yPre = yCur;
			// regardless, always the same, this indicates the the event is
			// handled
			hasHandledEvent = true;
			
			// The distance is stored after every multi-touch event, even when no zoom was applied.
			distPre = distCur;
		}
		return hasHandledEvent;
	}
    
    
    private void setMoveMode(String sMoveMode) {
        setMoveMode(MoveMode.valueOf(sMoveMode));
    }
    
    /**
     * Touch mode starts from a centred view and redraws only on request. The other modes use
     * sensor input and redraw continuously.
     */
    private void setMoveMode(MoveMode moveMode) {
        renderer.moveMode = moveMode;
        if(moveMode == MoveMode.Touch) {
            renderer.mAngleX = renderer.mAngleY = 0;
            glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            glSurface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        // The mode is saved so the next onCreate restores it.
        glSurface.requestRender();
        // write setting to preference file

        prefs.setGlobal("moveMode", moveMode.name());
    }

    /**
     * The orientation is passed to the sensor helper, so tilt is read relative to the current
     * screen rotation.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        int nCurrentOrientation = getScreenOrientation();
        Log.v("GAMEACTIVITY", "Configuration changed: orientation=" + nCurrentOrientation);
        accelCompass.orientation = nCurrentOrientation;
    }
  
    /**
     * This method gets the current screens orientation. Used in
     * {@link #onConfigurationChanged(Configuration)} which is called on every
     * orientation change of the screen
     * 
     * @return the screens orientation
     */
    public int getScreenOrientation() {
        // Orientation is taken from the display size, compared as width against height.
        Display display = getWindowManager().getDefaultDisplay();
        int orientation;
        // if width and height are the same, it's the square orientation.
        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
            Log.i("GAMEACTIVITY", "Setting orientation to square");
        } else if (display.getWidth() < display.getHeight()) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
            Log.i("GAMEACTIVITY", "Setting orientation to portrait");
        } else 
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                Log.i("GAMEACTIVITY", "Setting orientation to landscape");
        
        return orientation;

    }


}
