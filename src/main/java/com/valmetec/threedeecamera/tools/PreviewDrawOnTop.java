/*
 * An overlay view drawn above the camera preview to guide a two-shot capture. Callers step it from
 * Left to Right to done with setRightPicture and setDone. In the Right state it draws the scaled
 * first picture half-transparent and shifted left, plus a compass gauge when a compass is present.
 * checkOrientation flags any orientation other than left landscape so that onDraw prints a rotate
 * prompt. In the done state only a saving message is drawn. surfaceWidth and surfaceHeight must be
 * set before setLeftBitmap.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.valmetec.genericcode.Log;

public class PreviewDrawOnTop extends View {

	public static enum Picture {
		Left, Right, done
	};

	/**
	 * Pixels by which the left picture's ghost is drawn to the left of the preview.
	 */
	int right_offset = 15;

	boolean badOrientation = false;

	private Picture currentPicture = Picture.Left;

	public int surfaceWidth, surfaceHeight;

	Bitmap leftBitmap = null;
	
	private Context ctx;
	
	private AccelerometerCompass compass;

	public PreviewDrawOnTop(Context context, AccelerometerCompass passed_compass) {
		super(context);
		ctx = context;
		compass = passed_compass;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A new green Paint is built on every frame and its style changes per element drawn.
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);

		RectF bounds = new RectF(canvas.getClipBounds());
		float center_x = bounds.centerX();
		float center_y = bounds.centerY();

		if (currentPicture == Picture.done)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			paint.setTextSize(20);
			paint.setAntiAlias(true);
			
			// Text positions are fixed pixel offsets from the canvas centre and do not scale with
			// screen density.
			canvas.drawText("Please wait", center_x-50 , center_y-160, paint);
			canvas.drawText("saving pictures", center_x-50 , center_y-130, paint);
		}
		else
		{

			if (badOrientation) {
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(1);
				paint.setTextSize(20);
				paint.setAntiAlias(true);

				canvas.drawText("Please rotate", center_x-50 ,center_y-130,paint);
				canvas.drawText("to left landscape", center_x-50 ,center_y-100,paint);
			}

			// An alpha of 150 out of 255 lets the live preview show through. Drawing at x =
			// -right_offset places the ghost 15 px to the left.
			if ((currentPicture == Picture.Right) && (leftBitmap != null)) {
				paint.setAlpha(150);
				
				canvas.drawBitmap(leftBitmap, -right_offset, 0, paint);
			}

			if (compass.hasCompass)
			{
				float magnifier = 70; 
				float vertical_thickness = 8;
				if (currentPicture == Picture.Right)//showing only on right picture
				{
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(2);
					// The angular difference between the mean heading and compass.savedPosition is
					// multiplied by 70 px. A difference of 0.5 puts the marker 35 px right of
					// centre. The box half-width is savedError*70, so a marker inside the box is
					// within the saved error.
					float suggestedPosition = AccelerometerCompass.angularDifference(compass.meanCompass(1), compass.savedPosition)*magnifier;
					canvas.drawLine(center_x-25, center_y+100, center_x+25, center_y+100, paint);
					canvas.drawRect(center_x-compass.savedError*magnifier,center_y+100-vertical_thickness,center_x+compass.savedError*magnifier,center_y+100+vertical_thickness,paint);
					paint.setStrokeWidth(3);
					canvas.drawLine(center_x+suggestedPosition, center_y+100-vertical_thickness, center_x+suggestedPosition, center_y+100+vertical_thickness, paint);
				}
			}
			super.onDraw(canvas);

		}
	}

	public void setLeftBitmap(Bitmap leftB) {
		// While either surface dimension is still 0, the call is ignored and leftBitmap keeps its
		// old value, null at first, so no ghost is drawn.
		if ((surfaceWidth != 0) && (surfaceHeight != 0))
			leftBitmap = Bitmap.createScaledBitmap(leftB, surfaceWidth,
					surfaceHeight, true);
	}

	public void setRightPicture() {
		currentPicture = Picture.Right;
	}


	public void setDone() {
		currentPicture = Picture.done;
	}

	/**
	 * Returns true in portrait, and on API 8 and later for any display rotation other than
	 * ROTATION_90. Only the portrait case calls invalidate immediately; the other cases appear on
	 * the next redraw, such as one posted by PreviewThread.
	 */
	public boolean checkOrientation() {

		// the preview is always expected in left landscape
		if (this.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT) {
			badOrientation = true;
			this.invalidate();
		}
		else
			badOrientation = false;


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {// This is android >= Froyo
			// ctx must be an Activity here, otherwise the cast throws ClassCastException.
			WindowManager mWindowManager = ((Activity) ctx).getWindowManager();
			int rotation = mWindowManager.getDefaultDisplay().getRotation();
			if (rotation != Surface.ROTATION_90)
				badOrientation = true;

			Log.i("PREVIEWDRAWONTOP", "checkOrientation for android >=Froyo, rotation=" + rotation);
		}

		return badOrientation;
	}
}
