package com.valmetec.threedeecamera.fixdepth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import com.valmetec.genericcode.Log;

/**
 * View on which the user draws strokes over the left image, with optional
 * panning and pinch zooming.
 */
public class FingerView extends View {
    private static final int INVALID_POINTER_ID = -1;

    private static final String TAG = "FINGERVIEW";
    FixDepth fixdepth_activity;

    private int leftImage_width;
    private int leftImage_height;
    private boolean ready = false;
    private boolean initialized = false;
    private boolean freshBackground = false;
    public boolean canTouch = true;

    // For scaling with 2 fingers.
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleDetector;
    private double images_ratio = 0;


    // Calculate the augmented view size from the images ratio.
    private int previewWidth=0;
    private int previewHeight=0;

    // These two objects keep track of the what the user has already drawn and adjust coordinates.
    Touch originalTouch;
    Touch screenTouch;

    // A thumbnail of the depth image.
    Bitmap zoneBitmap;
    float zoneProgress;

    // Save current screen focus.
    Rect rect;

    // Is zoom and movement mode.
    public boolean moveZoom = false;
    public boolean drawZones = false;

    // Number of strokes finished since the last clear.
    public int nbUpSinceClear = 0;

    // For moving with 1 finger.
    private float mLastTouchX;
    private float mLastTouchY;
    private float mPosX;
    private float mPosY;
    private int mActivePointerId = INVALID_POINTER_ID;


    /**
     * Easy constructor
     */
    public FingerView(Context c) {
        super(c);
    }

    /**
     * Constructor which takes attributes
     */
    public FingerView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    private Bitmap mOrigBitmap;
    private Bitmap mBackgroundBitmap;
    Paint pathPaint;
    private Paint ditheredPaint;

    void init(FixDepth called_activity, int width, int height) {
        Log.v(TAG, "init() called");
        ditheredPaint = new Paint(Paint.DITHER_FLAG);
        originalTouch = new Touch();
        screenTouch = new Touch();

        fixdepth_activity = called_activity;
        leftImage_width = width;
        leftImage_height = height;
        mScaleDetector = new ScaleGestureDetector(called_activity, new ScaleListener());

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Let's use a simple scaling function.
        canvas.translate(mPosX, mPosY);
        canvas.scale(mScaleFactor, mScaleFactor);

        /**
         * View dynamic adjustments. Set bitmaps.
         */
        previewWidth = getWidth();
        Log.v(TAG, "FingerView onDraw, view width = "+previewWidth);

        // onDraw can be called several times but we need to initialize many objects only once.
        if (ready && ! initialized) {
            initialized = true;

            // Runs once per initBitmap, on the first draw after it, because the view width is only
            // known once laid out.
            images_ratio = ((float) previewWidth / leftImage_width);
            previewHeight = (int) Math.floor(leftImage_height * images_ratio);

            // If the width-fitted height does not fit the view, fit the height instead so the
            // whole image stays visible with its aspect ratio.
            if (getHeight() < previewHeight) {
                previewHeight = getHeight();
                images_ratio = ((float) previewHeight / leftImage_height);
                previewWidth = (int) Math.floor(leftImage_width * images_ratio);
            }

            // The original-size stroke bitmap is ratio times larger than the preview. Example: a
            // 2000 px wide image in a 500 px view gives images_ratio 0.25 and ratio 4.
            originalTouch.ratio = 1 / ((float) images_ratio);
            screenTouch.bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            screenTouch.canvas = new Canvas(screenTouch.bitmap);
            // At the left picture's size, where the ratio maps the strokes; the shown bitmap may
            // be missing or smaller.
            originalTouch.bitmap = Bitmap.createBitmap(leftImage_width, leftImage_height, Bitmap.Config.ARGB_8888);
            originalTouch.canvas = new Canvas(originalTouch.bitmap);


            // Set the outer box dimensions.
            LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(previewWidth, previewHeight);
            // Shrinks the view to the fitted preview size, which triggers a new layout and draw.
            this.setLayoutParams(rlParams);
        }
        if (ready) {

            // Only re-compute the background if it has changed.
            if (! freshBackground && mOrigBitmap != null) {
                mBackgroundBitmap = Bitmap.createScaledBitmap(mOrigBitmap,
                        previewWidth, previewHeight,
                        true);
                freshBackground = true;
            }

            // Draw the left image.
            if (mBackgroundBitmap != null && ditheredPaint != null) {
                canvas.drawBitmap(mBackgroundBitmap, 0, 0, ditheredPaint);
            }

            // Draw the user stuff.
            if (screenTouch != null && screenTouch.bitmap != null && ditheredPaint != null) {
                canvas.drawBitmap(screenTouch.bitmap, 0, 0, ditheredPaint);
            }
            // Draw the depth thumbnail.
            if (drawZones && zoneBitmap != null) {
                Paint blueP = new Paint();
                // The matrix mixes red and green into each output channel, weighted by
                // zoneProgress. Alpha comes from green plus blue, so dark zones come out
                // transparent.
                float colorMatrix_elements[] = {
                        zoneProgress, zoneProgress,            0, 0, 0,
                        zoneProgress, zoneProgress,            0, 0, 0,
                                   0, zoneProgress, zoneProgress, 0, 0,
                                   0,            1,            1, 1, 0};
                blueP.setColorFilter(new ColorMatrixColorFilter(colorMatrix_elements));
                canvas.drawBitmap(zoneBitmap, 0, 0, blueP);
            }

            // And the touch that's happening right now.
            if (screenTouch != null && screenTouch.path != null && pathPaint != null) {
                canvas.drawPath(screenTouch.path, pathPaint);
            }

            // Get the new boundaries of the canvas.
            rect = canvas.getClipBounds();
            // Only balances the save above when ready; before that the saved state is left on the
            // canvas.
            canvas.restore();
        }
    }



    /**
     * Tell the FingerView where the bitmap is.
     */
    public void initBitmap(Bitmap orig_bitmap, Paint given_pathPaint) {
        mOrigBitmap = orig_bitmap;
        if (mOrigBitmap == null) {
            Log.e(TAG, "mOrigBitmap is NULL!");
        }

        pathPaint = given_pathPaint;

        ready = true;
        // Forces the size and stroke bitmaps to be rebuilt on the next draw, which also drops
        // earlier strokes.
        initialized=false;

        // Call the rest of the initializations.
        updateBitmap(mOrigBitmap);
    }
    public void updateBitmap(Bitmap bitmap) {
        mOrigBitmap = bitmap;
        // The scaled background is rebuilt lazily in onDraw, not here.
        freshBackground = false;
        invalidate();

    }
    public void updateZone(Bitmap depthThumbnail, float alpha) {
        // Scaled to the preview size, so this must be called after the first draw has set
        // previewWidth and previewHeight; while they are still 0 the call fails.
        zoneBitmap = Bitmap.createScaledBitmap(depthThumbnail, previewWidth, previewHeight, false);
        zoneProgress = alpha;
        invalidate();
    }


    /**
     * This object simply updates the path when "touching". For one finger only.
     *
     */
    private class Touch {

        private float mX;
        private float mY;
        private static final float TOUCH_TOLERANCE = 4;
        private float real_x;
        private float real_y;

        // The path object that references the region the user selected.
        public Path path;
        public float ratio;

        // Only one canvas and one surface per Touch object.
        public Bitmap bitmap;
        public Canvas canvas;

        public Touch() {
            path = new Path();
            ratio = 1;

        }
        private void get_real_xy(float given_x, float given_y) {
            // Maps a touch point into this Touch's bitmap space: undo the zoom, add the visible
            // canvas offset saved in onDraw, then apply ratio. Example: x=100, scale 2,
            // rect.left=30, ratio 3 gives (50+30)*3 = 240. Needs rect, so onDraw must have run at
            // least once.
            real_x = (given_x / mScaleFactor + rect.left) * ratio;
            real_y = (given_y / mScaleFactor + rect.top) * ratio;
        }
        private void touch_start(float given_x, float given_y) {
            get_real_xy(given_x, given_y);

            path.reset();
            path.moveTo(real_x, real_y);
            mX = real_x;
            mY = real_y;
        }
        private void touch_move(float given_x, float given_y) {
            get_real_xy(given_x, given_y);

            float dx = Math.abs(real_x - mX);
            float dy = Math.abs(real_y - mY);
            // Ignores moves under 4 units in this Touch's coordinates, so the original-size path
            // may add a point where the screen path does not.
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves through the midpoint between the last kept point and the new one, which
                // smooths the stroke.
                path.quadTo(mX, mY, (real_x + mX) / 2, (real_y + mY) / 2);
                mX = real_x;
                mY = real_y;
            }
        }
        private void touch_up() {
            // Ends the stroke at the last kept point, which may lag behind the finger by up to the
            // tolerance.
            path.lineTo(mX, mY);
            canvas.drawPath(path, pathPaint);
            // kill this so we don't double draw
            path.reset();
        }
    }
    /**
     * When the user lifts his finger up, this method picks up the drawing.
     */
    public Bitmap getDrawing() {
        return originalTouch.bitmap;
    }

    /**
     * Handle touch when panning or drawing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Let the ScaleGestureDetector inspect all events.
        if (ready && canTouch) {

            final int action = ev.getAction();
            final float x = ev.getX();
            final float y = ev.getY();

            // The detector sees every event, even when the switch below ignores it.
            mScaleDetector.onTouchEvent(ev);

            // To move, we can't use multi finger actions.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {

                    // Single finger move
                    if (! moveZoom) {
                            // Touch screen first.
                        screenTouch.touch_start(x, y);
                            // Draw a path on the scaled bitmap. This is what the user sees.

                            // This is what doesn't move with moveZoom.
                            originalTouch.touch_start(x, y);

                            invalidate();
                    } else {
                        mLastTouchX = x;
                        mLastTouchY = y;
                    }

                    // Save the ID of this pointer (in case we are moving).
                    mActivePointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    // Only move if the ScaleGestureDetector isn't processing a gesture.
                    if (! mScaleDetector.isInProgress()) {

                        // Single finger move
                        if (! moveZoom) {
                            // Touch screen first.
                            screenTouch.touch_move(x, y);
                            originalTouch.touch_move(x, y);
                        } else {
                            final float dx = x - mLastTouchX;
                            final float dy = y - mLastTouchY;

                            mPosX += dx;
                            mPosY += dy;
                        }

                        // Updated in both modes so that switching to moveZoom mid-gesture does not
                        // jump.
                        mLastTouchX = x;
                        mLastTouchY = y;

                        invalidate();
                    }
                    break;
                }


                case MotionEvent.ACTION_UP: {

                    // Single finger move
                    if (! moveZoom) {
                        // This is what the user sees on the screen.
                        screenTouch.touch_up();
                            // Drawing onto the original image.
                            originalTouch.touch_up();
                            invalidate();

                            // Clear and recompute the segmentation outlines.
                            if (nbUpSinceClear > 0 ) {
                                fixdepth_activity.refreshSegmentation();
                            }
                            // The segmentation is refreshed from the second stroke on.
                            nbUpSinceClear++;
                    }

                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    if (moveZoom) {
                        // Save mLastTouchX to avoid jumping to another pointer.

                        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = ev.getPointerId(pointerIndex);
                        if (pointerId == mActivePointerId) {
                            // The active pointer is going up so change pointers.
                            final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                            mLastTouchX = ev.getX(newPointerIndex);
                            mLastTouchY = ev.getY(newPointerIndex);
                            mActivePointerId = ev.getPointerId(newPointerIndex);
                        }
                    }
                    break;
                }
            }
        }

        // Always consumes the event, even when not ready, so touches never pass through to views
        // behind.
        return true;
    }

    /**
     * Needs for scaling with 2 fingers.
     */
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
