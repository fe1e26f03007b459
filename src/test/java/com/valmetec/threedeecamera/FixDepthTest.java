/*
 * Drives the FixDepth activity under Robolectric on a scene written by writeScene. Strokes on its
 * FingerView start a segmentation, and the apply button shifts zone 1's depth by the seek bar's
 * offset. Other tests check that the button strip fits in both orientations, that a missing depth
 * map is made and shown black, and that buttons still work after rotation. touch, stroke and frame
 * imitate the user's finger and the screen. waitSegmentation polls the activity's
 * doingSegmentation flag while running the main looper.
 */
package com.valmetec.threedeecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.valmetec.genericcode.BitmapResize;
import com.valmetec.genericcode.FingerView;
import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.tools.ReadWrite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FixDepthTest {

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, with no meta keys; the event is recycled
		// after dispatch because obtain takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	// a stroke between two points of the left picture, drawn on the view
	static void stroke(FingerView v, float x0, float y0, float x1, float y1) {
		// Picture coordinates are divided by the view's ratio to get touch coordinates: with a
		// ratio of 2, picture point (80, 50) is touched at (40, 25). A stroke is one down, ten
		// evenly spaced moves and one up.
		float r = v.originalTouch.ratio;
		touch(v, MotionEvent.ACTION_DOWN, x0 / r, y0 / r);
		for (int i = 1; i <= 10; i++) {
			touch(v, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 10) / r, (y0 + (y1 - y0) * i / 10) / r);
		}
		touch(v, MotionEvent.ACTION_UP, x1 / r, y1 / r);
	}

	/** One frame, as the screen would draw it (Robolectric doesn't draw by itself). */
	static Bitmap frame(View v) {
		// Uses the view's laid-out size, so it only works after the activity has been set up and
		// the looper idled.
		Bitmap frame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(frame));
		return frame;
	}

	static void waitSegmentation(FixDepth a) throws InterruptedException {
		// Up to 600 rounds of 100 ms. The looper is idled after each sleep so results the
		// background work posts to the main thread are handled. The assert fails if the flag is
		// still set after that.
		for (int i = 0; i < 600 && a.doingSegmentation; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(a.doingSegmentation);
	}

	/** A two-picture scene: a 200x150 picture with a yellow square (60..139, 20..99) on blue, and
	 * a flat depth map at half size, as the server gives it. */
	static void writeScene() {
		// A plain activity is enough as context for BitmapResize.init and ReadWrite.startUp, which
		// must run before any file is written.
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		BitmapResize.init(start);
		ReadWrite.startUp(start);
		Bitmap left = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		new Canvas(left).drawColor(Color.rgb(30, 60, 200));
		Paint p = new Paint();
		p.setColor(Color.YELLOW);
		new Canvas(left).drawRect(60, 20, 140, 100, p);
		Bitmap depth = Bitmap.createBitmap(100, 75, Bitmap.Config.ARGB_8888);
		new Canvas(depth).drawColor(Color.rgb(100, 100, 100));
		ReadWrite.writeImageFile("scene", "left.jpg", left);
		// The right picture is the left one again; it only makes the project a two-picture scene.
		ReadWrite.writeImageFile("scene", "right.jpg", left);
		ReadWrite.writeImageFile("scene", "depth.png", depth);
		// Names this scene as the selected project, so FixDepth opens it.
		new Preferences(start).setGlobal("selectedProject", "scene");
	}

	@Test
	public void strokesThenApplyMovesTheZoneDepthOnly() throws Exception {
		writeScene();
		FixDepth a = Robolectric.buildActivity(FixDepth.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		FingerView v = a.fingerView;
		// The view is drawn once before any touch, as a screen would have done.
		frame(v);

		// inside the square (first in reading order: zone 1), then outside
		stroke(v, 80, 50, 120, 50);
		// A line across the bottom, below the square, for zone 2.
		stroke(v, 20, 130, 180, 130);
		waitSegmentation(a);
		// The seek bars appear only once the segmentation has finished.
		assertEquals(View.VISIBLE, a.seekbarsLayout.getVisibility());
		// applied as the bar shows it, at its middle: no change
		a.findViewById(R.id.bFixDepthApplyZone1).performClick();
		waitSegmentation(a);
		// Depth point (50, 30) is picture point (100, 60), inside the square; with the bar at its
		// middle it stays 100.
		assertEquals(100, Color.red(ReadWrite.readImageFile("scene", "depth.png").getPixel(50, 30)));

		SeekBar bar = (SeekBar) a.findViewById(R.id.seekBarDepth1);
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
		// Progress maps to a depth offset centred on 128: progress 192 gives round(64 × 255 / 128)
		// = round(127.5) = 128.
		int offset = Math.round((bar.getProgress() - 128) * 255f / 128f);
		assertTrue(offset > 50);

		a.findViewById(R.id.bFixDepthApplyZone1).performClick();
		waitSegmentation(a);
		Bitmap changed = ReadWrite.readImageFile("scene", "depth.png");
		assertEquals(100, changed.getWidth());
		for (int y = 0; y < 75; y++) {
			for (int x = 0; x < 100; x++) {
				// The square x 60..139, y 20..99 lands on x 30..69, y 10..49 of the 100x75 depth.
				// Pixels two inside it must move by the offset; pixels more than two outside must
				// keep 100. Rows above the square are not checked.
				if (x >= 32 && x < 68 && y >= 12 && y < 48) {
					assertEquals(100 + offset, Color.red(changed.getPixel(x, y)));
				} else if (x < 28 || x >= 72 || y >= 52) {
					assertEquals(100, Color.red(changed.getPixel(x, y)));
				}
			}
		}
	}

	@Test
	public void buttonsShowTheirLabelsWholeInBothOrientations() {
		writeScene();
		for (String qualifiers : new String[] { "port", "land" }) {
			// Changing the qualifiers before building makes each round build FixDepth with that
			// orientation's resources.
			RuntimeEnvironment.setQualifiers(qualifiers);
			FixDepth a = Robolectric.buildActivity(FixDepth.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			View strip = a.findViewById(R.id.fingerPaintButtonsLinearLayout);
			// The strip must lie inside the main layout, neither right nor bottom cut off.
			assertTrue(strip.getRight() <= a.mainLinearLayout.getWidth() && strip.getBottom() <= a.mainLinearLayout.getHeight());
			// the closed help drawer's handle, at the foot of the screen, leaves the buttons uncovered
			a.helpDrawer.close();
			shadowOf(Looper.getMainLooper()).idle();
			int[] stripAt = new int[2], handleAt = new int[2];
			strip.getLocationInWindow(stripAt);
			a.findViewById(R.id.drawerHandle).getLocationInWindow(handleAt);
			// The strip's bottom edge must be at or above the top of the closed drawer's handle.
			assertTrue(stripAt[1] + strip.getHeight() <= handleAt[1]);
			for (int id : new int[] { R.id.bShowOriginal, R.id.bClearSegmentation, R.id.bMoveZoom, R.id.bRecomputeLDI }) {
				Button b = (Button) a.findViewById(id);
				Layout label = b.getLayout();
				String where = qualifiers + " " + label.getText();
				// Each button must have a width and lie inside the strip.
				assertTrue(where, b.getWidth() > 0 && b.getRight() <= strip.getWidth() && b.getBottom() <= strip.getHeight());
				// The label's text height must fit in the button once its top and bottom compound
				// padding is taken off, so no line is clipped.
				assertTrue(where, label.getHeight() <= b.getHeight() - b.getCompoundPaddingTop() - b.getCompoundPaddingBottom());
				if (qualifiers.equals("port")) {
					// Portrait allows only one line per label; landscape may wrap.
					assertEquals(where, 1, label.getLineCount());
				}
				// a label wraps only between words
				for (int line = 0; line < label.getLineCount() - 1; line++) {
					// getLineEnd(line) - 1 is the last character kept on that line, so every line
					// but the last must end on a space.
					assertEquals(where, ' ', label.getText().charAt(label.getLineEnd(line) - 1));
				}
			}
		}
	}

	@Test
	public void missingDepthMapIsMadeAndShown() {
		writeScene();
		// The scene is left with only its two pictures.
		ReadWrite.delImageFile("scene", "depth.png");
		FixDepth a = Robolectric.buildActivity(FixDepth.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// a two-picture scene opens on its depth: the new, empty (black) map
		Bitmap shown = frame(a.fingerView);
		// The centre of the drawn view must be black, the colour of the new empty depth map.
		assertEquals(Color.BLACK, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	@Test
	public void buttonsWorkAfterRotation() {
		writeScene();
		ActivityController<FixDepth> controller = Robolectric.buildActivity(FixDepth.class).setup();
		FixDepth a = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange with "+land" added to the qualifiers; assertSame then shows the
		// activity was kept, not rebuilt.
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(a, controller.get());
		// The layout must switch to horizontal for landscape, even on the same instance.
		assertEquals(LinearLayout.HORIZONTAL, a.mainLinearLayout.getOrientation());
		Button show = (Button) a.findViewById(R.id.bShowOriginal);
		assertEquals("Show picture", show.getText().toString());
		// The button toggles the view and its label: "Show picture" becomes "Show depth".
		show.performClick();
		assertEquals("Show depth", show.getText().toString());
	}
}
