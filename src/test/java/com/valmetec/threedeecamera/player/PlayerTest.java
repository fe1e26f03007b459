package com.valmetec.threedeecamera.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.valmetec.genericcode.Preferences;
import com.valmetec.stubs.RecordingGL10;
import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.renderer.GameActivity;
import com.valmetec.threedeecamera.renderer.MoveMode;
import com.valmetec.threedeecamera.renderer.TuningDialog;
import com.valmetec.threedeecamera.tools.ReadWrite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/** DepthImage's grid: 41 x 31 vertices of x, y, z. */
	static final int GRID_W = 41, GRID_H = 31;

	Preferences prefs;

	@Before
	public void setUp() {
		Activity host = Robolectric.setupActivity(Activity.class);
		ReadWrite.startUp(host);
		prefs = new Preferences(host);
		prefs.setGlobal("selectedProject", "scene");
		// depth: left half far (0), right half near (255)
		Bitmap depth = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		depth.eraseColor(Color.BLACK);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		new Canvas(depth).drawRect(40, 0, 80, 60, white);
		Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		for (String name : new String[] { "depth.png", "LDI_BG_depth.png", "LDI_FG_depth.png" }) {
			ReadWrite.writeImageFile("scene", name, depth);
		}
		for (String name : new String[] { "left.jpg", "LDI_BG_left.jpg", "LDI_FG_left.png" }) {
			ReadWrite.writeImageFile("scene", name, picture);
		}
	}

	@After
	public void tearDown() {
		TuningDialog.resetZs();
	}

	/** Drives the activity's renderer as GLSurfaceView's thread would: surface, size, frames. */
	private RecordingGL10 render(GameActivity player, int frames) {
		RecordingGL10 gl = new RecordingGL10();
		player.renderer.onSurfaceCreated(gl, null);
		player.renderer.onSurfaceChanged(gl, 800, 480);
		for (int i = 0; i < frames; i++) {
			player.renderer.onDrawFrame(gl);
		}
		return gl;
	}

	static float z(float[] grid, int s, int t) {
		return grid[(GRID_W * t + s) * 3 + 2];
	}

	private Menu optionsMenu(Activity player) {
		player.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(player).getOptionsMenu();
	}

	@Test
	public void classicDrawsTheGridOfTheSceneDepth() {
		PlayerClassic player = Robolectric.buildActivity(PlayerClassic.class).setup().get();
		RecordingGL10 gl = render(player, 1);

		assertEquals(1, gl.drawnVertices.size());
		float[] grid = gl.drawnVertices.get(0);
		assertEquals(GRID_W * GRID_H * 3, grid.length);
		// near (white) vertices come towards the eye at z = -3, far ones stay behind
		assertTrue(z(grid, GRID_W - 1, 15) < z(grid, 0, 15));
		assertEquals(z(grid, 0, 0), z(grid, 5, GRID_H - 1), 1e-6f);
		assertEquals(z(grid, GRID_W - 1, 0), z(grid, 35, GRID_H - 1), 1e-6f);
		assertTrue(gl.calls.contains("glDrawElements " + GL10.GL_TRIANGLES + " " + (GRID_W - 1) * (GRID_H - 1) * 6 + " " + GL10.GL_UNSIGNED_SHORT));
		assertTrue(gl.calls.contains("glBindTexture " + GL10.GL_TEXTURE_2D + " 1"));
	}

	@Test
	public void ldiMenuMovesTunesAndExits() {
		PlayerLDI player = Robolectric.buildActivity(PlayerLDI.class).setup().get();
		RecordingGL10 gl = render(player, 1);
		// background then foreground layer
		assertEquals(2, gl.drawnVertices.size());
		float nearZ = z(gl.drawnVertices.get(1), GRID_W - 1, 15);

		Menu menu = optionsMenu(player);
		int[] items = { R.id.mMoveTouch, R.id.mMoveAuto, R.id.mMoveAccel };
		for (int item : items) {
			assertTrue(menu.performIdentifierAction(item, 0));
			assertEquals(item, player.renderer.moveMode.menuId);
			assertEquals(player.renderer.moveMode.name(), prefs.getGlobal("moveMode"));
		}
		menu.performIdentifierAction(R.id.mMoveAuto, 0);
		PlayerLDI again = Robolectric.buildActivity(PlayerLDI.class).setup().get();
		assertEquals(MoveMode.Auto, again.renderer.moveMode);
		assertTrue(optionsMenu(again).findItem(R.id.mMoveAuto).isChecked());

		menu.performIdentifierAction(R.id.mSettings, 0);
		shadowOf(Looper.getMainLooper()).idle();
		SeekBar zBar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.zCoeffBar);
		zBar.setProgress(zBar.getProgress() * 2);
		player.renderer.onDrawFrame(gl);
		assertEquals(4, gl.drawnVertices.size());
		assertEquals(2 * nearZ, z(gl.drawnVertices.get(3), GRID_W - 1, 15), 1e-5f);

		menu.performIdentifierAction(R.id.mExit, 0);
		assertTrue(player.isFinishing());
	}

	@Test
	public void konyDrawsBothLayersInItsOwnMode() {
		PlayerKony player = Robolectric.buildActivity(PlayerKony.class).setup().get();
		RecordingGL10 gl = render(player, 2);
		assertEquals(MoveMode.Kony, player.renderer.moveMode);
		assertEquals(4, gl.drawnVertices.size());
		assertTrue(z(gl.drawnVertices.get(3), GRID_W - 1, 15) < z(gl.drawnVertices.get(3), 0, 15));
		// no move item stands for Kony
		Menu menu = optionsMenu(player);
		for (int item : new int[] { R.id.mMoveTouch, R.id.mMoveAuto, R.id.mMoveAccel }) {
			assertFalse(menu.findItem(item).isChecked());
		}
	}

	/** Hands the view a touch event of the given fingers (x, y pairs, y = 400) at time t ms. */
	static void touch(View view, long t, int action, float... x) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[x.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[x.length];
		for (int i = 0; i < x.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = x[i];
			at[i].y = 400;
		}
		MotionEvent event = MotionEvent.obtain(0, t, action, x.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void pinchZoomsByTheFingersMoveWithoutTurning() {
		PlayerClassic player = Robolectric.buildActivity(PlayerClassic.class).setup().get();
		View surface = player.findViewById(R.id.glSurface);
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// the first finger drifts left: 210 px apart at the first move, then 10 px more a move
		touch(surface, 0, MotionEvent.ACTION_DOWN, 300);
		touch(surface, 10, MotionEvent.ACTION_POINTER_DOWN | second, 300, 500);
		for (int i = 1; i <= 6; i++) {
			touch(surface, 10 + 10 * i, MotionEvent.ACTION_MOVE, 300 - 10 * i, 500);
		}
		assertEquals(50, player.renderer.zoomFactor, 1e-3f);
		assertEquals(0, player.renderer.mAngleX, 0f);

		// the first finger lifts; the one left moves 4 px and turns the view by that much
		touch(surface, 80, MotionEvent.ACTION_POINTER_UP, 240, 500);
		touch(surface, 90, MotionEvent.ACTION_MOVE, 496);
		assertEquals(-4 * 0.5625f * 0.5f, player.renderer.mAngleX, 1e-4f);
	}
}
