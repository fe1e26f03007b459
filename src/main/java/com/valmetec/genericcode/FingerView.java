package com.valmetec.genericcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The core of the idea here: an image view on which finger can be dragged to
 * draw
 */
public class FingerView extends View
{



	private static final int INVALID_POINTER_ID =-1;

	private Paint		 ditheredPaint;
	private Bitmap		mBackgroundBitmap;
	private Bitmap		mOrigBitmap;

	// strokes on the image
	public Touch screenTouch;
	public Touch originalTouch;

	// sizes
	private int leftImage_width;
	private int leftImage_height;


	// flag to know if everything is ready to draw on the view (eg background
	// bitmap is loaded)
	private boolean ready 				= false;
	private boolean initialized 		= false;

	private boolean freshBackground 	= false;
	public boolean canTouch = true;

	private ScaleGestureDetector mScaleDetector = null;
	private float mScaleFactor = 1.f;

	private float mLastTouchX;
	private float mLastTouchY;
	private float mPosX;
	private float mPosY;
	private int mActivePointerId = INVALID_POINTER_ID;

	FingerViewCallbacks callbacks = null;

	private double images_ratio = 0;
	
	private int previewWidth = 0;
	private int previewHeight = 0;
	private int oldPreviewWidth = 0;

	public boolean moveZoom = false;

	public boolean drawZones = false;
	/**
	 * Indexed by zone id minus one, so the zone ids initZone and updateZone accept are 1 and 2.
	 */
	Bitmap[] zoneDepth = new Bitmap [2]; // two zone thumbnails
	private int currentZone = 0;
	float zoneProgress; // blend progress for the current zone thumbnail
	
	/**
	 * Clip bounds of the last frame, in the zoomed and panned space; Touch.get_real_xy reads it,
	 * so a touch before the first ready draw dereferences null.
	 */
	Rect rect;
	/**
	 * Reset to zero by outside code; counts ACTION_UP strokes so the first one after a clear is
	 * not reported.
	 */
	public int nbUpSinceClear=0;

	public FingerView(Context context)
	{
		super(context);

	}

	public FingerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// initialize the View with callbacks and image info
	public void init(Activity called_activity, FingerViewCallbacks callbacks, int leftImage_width, int leftImage_height)
	{
		this.callbacks = callbacks;
		callbacks.log("v","init() called");

		ditheredPaint 	= new Paint(Paint.DITHER_FLAG);


		originalTouch = new Touch();
		screenTouch = new Touch();

		this.leftImage_width = leftImage_width;
		this.leftImage_height = leftImage_height;


		// prepare touch scale
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mScaleDetector = new ScaleGestureDetector(called_activity, new ScaleListener());
		}
	}



	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{	
		super.onDraw(canvas);

		canvas.save();

		canvas.translate(mPosX, mPosY);

		canvas.scale(mScaleFactor, mScaleFactor);


		// The previous width is tracked only to log width changes.
		oldPreviewWidth = previewWidth;
		previewWidth = getWidth();
		if(callbacks != null && previewWidth != oldPreviewWidth)
			callbacks.log("v", "FingerView onDraw, new view width = " + previewWidth);

		// Sizing is deferred to the first draw after initBitmap because the view has no width
		// before layout.
		if(ready && !initialized) {
			initialized = true;
			// need to initialiaze here to have FingerView width and height

			// images will fill the space given by FingerView
			images_ratio = previewWidth / ((float)leftImage_width);
			previewHeight = (int)(Math.floor(leftImage_height * images_ratio));

			if(getHeight() < previewHeight) { // fits only vertically
				previewHeight = getHeight();
				images_ratio = previewHeight / ((float)leftImage_height);
				previewWidth = (int)(Math.floor(leftImage_width * images_ratio));
			}

			// Maps preview pixels back to original image pixels, so strokes on originalTouch land
			// at full resolution.
			originalTouch.ratio = 1 / ((float) images_ratio);



			// note that the following steps are redone everytime FingerView is reset
			screenTouch.bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
			screenTouch.canvas = new Canvas(screenTouch.bitmap);
			// At the left picture's size, where originalTouch.ratio maps the strokes (the shown
			// bitmap, e.g. the depth map, can be smaller).
			originalTouch.bitmap = Bitmap.createBitmap(leftImage_width, leftImage_height, Bitmap.Config.ARGB_8888);
			originalTouch.canvas = new Canvas(originalTouch.bitmap);
			// Shrinks the view to the fitted preview so touch coordinates match the scaled
			// background.
			setLayoutParams(new LinearLayout.LayoutParams(previewWidth, previewHeight));
		}


		// painting paths on the image comes after the initialization
		if(ready) {
			// The background is rescaled only after updateBitmap clears freshBackground, not on
			// every frame.
			if(!freshBackground && mOrigBitmap != null) {
				mBackgroundBitmap = Bitmap.createScaledBitmap(mOrigBitmap, previewWidth, previewHeight, true);
				freshBackground = true;
			}
			if(mBackgroundBitmap != null && ditheredPaint != null)
				canvas.drawBitmap(mBackgroundBitmap, 0, 0, ditheredPaint);

			if(screenTouch != null && screenTouch.bitmap != null && ditheredPaint != null)
				canvas.drawBitmap(screenTouch.bitmap, 0, 0, ditheredPaint);

			// in case we want to show the backgournd bitmap depth-ish
			if(drawZones && zoneDepth[currentZone] != null) { // lighten every channel by zoneProgress, where 0 <= zoneProgress <= 1

				Paint blueP = new Paint();

				// Adds 255 times zoneProgress to the red, green and blue offsets while keeping the
				// source channels, so 0 leaves the thumbnail unchanged and 1 turns it white.
				float[] matrix = {
						1, 0, 0, 0, 255.0f*zoneProgress,
						0, 1, 0, 0, 255.0f*zoneProgress,
						0, 0, 1, 0, 255.0f*zoneProgress,
						0, 0, 0, 1, 0
				};

				blueP.setColorFilter(new ColorMatrixColorFilter(matrix));

				// Finally, draw the depth bitmap over the drawing canvas canvas
				canvas.drawBitmap(zoneDepth[currentZone], 0,0, blueP);
			}

			if(screenTouch != null && screenTouch.path != null)
				canvas.drawPath(screenTouch.path, screenTouch.paint);


			
			rect = canvas.getClipBounds();
			// save() runs every frame but restore() only while ready, so drawing before a bitmap
			// is loaded leaves the save unbalanced.
			canvas.restore();
		}

	}


	// loads the background bitmap
	public void initBitmap(Bitmap origBitmap)
	{


		mOrigBitmap = origBitmap;
		
		if(mOrigBitmap==null) callbacks.log("e", "mOrigBitmap is NULL!");

		ready = true;
		initialized = false;

		updateBitmap(mOrigBitmap);
	}

	// set new bitmap, activate repaint
	public void updateBitmap(Bitmap background) {
		mOrigBitmap = background;
		freshBackground = false;

		invalidate();
	}




	// store the thumbnail of a zone, scaled to the preview size
	public void initZone(int zoneId, Bitmap zoneThumbnail) {
		// Scaled to the current preview size, so it must be called after the first initialized
		// draw or the size is 0 and creation fails.
		zoneDepth[zoneId-1] = Bitmap.createScaledBitmap(zoneThumbnail, previewWidth, previewHeight, false);
	}

	// select the zone to draw and its progress, activate repaint
	public void updateZone(int zoneId, float progress) {

		zoneProgress = progress;
		currentZone = zoneId -1;

		invalidate();
	}







	// return the displayed bitmap
	public Bitmap getDrawing() {
		return originalTouch.bitmap;
	}

	//
	// TOUCH TREATMENT
	//

	/**
	 * describes a stroke on the image, handles coordinates remapping
	 * and drawing things
	 */	
	public class Touch {
		public Bitmap bitmap;
		public Canvas canvas;
		public float ratio 			= 1;	// ratio from view coordinates to this stroke's bitmap
		public Path  path			= new Path();
		public Paint paint 			= new Paint();
		private float mX;
		private float mY;
		private static final float TOUCH_TOLERANCE = 4; // distance tolerance in the displayed frame


		private float real_x, real_y;
		// return the real coordinate, affected by zoom and pan
		// input: coordinate relative to the view
		private void get_real_xy(float given_x, float given_y) {
			// Undoes the zoom and adds the clip origin to reach preview space, then ratio converts
			// to this stroke's bitmap space.
			real_x = ratio * (given_x/mScaleFactor +rect.left);
			real_y = ratio * (given_y/mScaleFactor +rect.top);
		}


		// start a touch
		// x and y are related to the view
		private void touch_start(float given_x, float given_y) {
			get_real_xy(given_x, given_y);

			float x=real_x;
			float y=real_y;
			
			path.reset();
			path.moveTo(x, y);
			mX = x;
			mY = y;
		}

		private void touch_move(float given_x, float given_y) {

			get_real_xy(given_x, given_y);

			float x=real_x;
			float y=real_y;
			
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			// Ignores moves smaller than the tolerance; quadTo through midpoints smooths the
			// stroke.
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
				mX = x;
				mY = y;
			}
		}
		private void touch_up() {
			// Commits the stroke onto the offscreen bitmap, then clears the path so onDraw stops
			// drawing it live.
			path.lineTo(mX, mY);

			// commit the path to our offscreen
			canvas.drawPath(path, paint);
			// kill this so we don't double draw
			path.reset();

		}

	}


	/**
	 * dispatch touch events to the drawing, where they will be displayed,
	 * or to pan and zoom
	 * touch event coordinates are related to the view
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{

		final int action = event.getAction();

		float x = event.getX();
		float y = event.getY();


		// Events are swallowed (returns true) even when not ready or touch is disabled.
		if(ready && canTouch) {
			// let the ScaleGestureDetector inspect all events.
			if(mScaleDetector != null)
				mScaleDetector.onTouchEvent(event);

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: 
				if(!moveZoom) {
					screenTouch.touch_start(x, y);
					originalTouch.touch_start(x, y);
					invalidate();
				}
				else {

					mLastTouchX = x;
					mLastTouchY = y;

				}

				mActivePointerId = event.getPointerId(0);

				break;

			case MotionEvent.ACTION_MOVE:
				// While pinching, moves neither draw nor pan, which avoids a jump from the
				// two-finger centroid.
				if(mScaleDetector != null && mScaleDetector.isInProgress())
					break;

				if(!moveZoom) {
					screenTouch.touch_move(x, y);
					originalTouch.touch_move(x, y);
				}
				else {
					final float dx = x - mLastTouchX;
					final float dy = y - mLastTouchY;

					mPosX += dx;
					mPosY += dy;
				}


				// Updated in drawing mode too, so switching to pan starts from the latest
				// position.
				mLastTouchX = x;
				mLastTouchY = y;

				invalidate();

				break;

			case MotionEvent.ACTION_UP:
				if(!moveZoom) {
					screenTouch.touch_up();
					originalTouch.touch_up();

					invalidate();
					// the first touch since the last clear does not trigger actionUp
					if(nbUpSinceClear>0){
						callbacks.actionUp();
					}
					nbUpSinceClear++;
				}



				mActivePointerId = INVALID_POINTER_ID;
				break;

			case MotionEvent.ACTION_CANCEL:
				mActivePointerId = INVALID_POINTER_ID;
				break;

			case MotionEvent.ACTION_POINTER_UP: {
				if(moveZoom) {


					final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pointerId = event.getPointerId(pointerIndex);

					if (pointerId == mActivePointerId) {
						// This was our active pointer going up. Choose a new
						// active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						mLastTouchX = event.getX(newPointerIndex);
						mLastTouchY = event.getY(newPointerIndex);
						mActivePointerId = event.getPointerId(newPointerIndex);
					}
				}
				break;
			}

			}
		}
		return true;
	}



	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 3.0f));

			invalidate();
			return true;
		}
	}
}
