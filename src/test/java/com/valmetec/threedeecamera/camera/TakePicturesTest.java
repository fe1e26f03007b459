/*
 * Runs MainMenu's camera button through to saved picture files. A Camera shadow keeps the JPEG
 * callback in place of producing a picture, so each test feeds that callback a JPEG of a known
 * colour and later reads the centre pixel of the saved file. The nbPictures preference decides
 * whether TakeTwoPictures or TakeOnePicture starts, and the preview surface callbacks are fired by
 * hand. Saves run as background tasks, so tests idle the main looper until the screen finishes,
 * then answer MainMenu's request with RESULT_OK.
 */
package com.valmetec.threedeecamera.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.MainMenu;
import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.tools.ReadWrite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config annotation installs CapturingCamera for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TakePicturesTest.CapturingCamera.class)
public class TakePicturesTest {

	/** Robolectric's camera, except that takePicture keeps the JPEG callback for the test to call. */
	@Implements(Camera.class)
	public static class CapturingCamera extends ShadowCamera {
		/**
		 * The fields are static because Robolectric creates the shadow itself and the test has no
		 * other handle on it; takePicture sets them, and shoot reads and clears the callback.
		 */
		static Camera.PictureCallback jpegCallback;
		static Camera taking;
		/**
		 * Robolectric fills in the real Camera behind this shadow, which is passed back to the
		 * callback as the camera that took the picture.
		 */
		@RealObject Camera realCamera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The shutter and raw callbacks are never called, so only the JPEG path is exercised.
			jpegCallback = jpeg;
			taking = realCamera;
		}
	}

	Preferences prefs;
	Intent cameraIntent;

	@Before
	public void setUp() {
		// Registers one back-facing camera with id 0 for the camera screen to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// The callback is static, so a value left over from an earlier test is cleared.
		CapturingCamera.jpegCallback = null;
		Activity host = Robolectric.setupActivity(Activity.class);
		ReadWrite.startUp(host);
		prefs = new Preferences(host);
	}

	/** MainMenu's camera button, then the camera screen the button started; returns the camera screen. */
	private ActivityController<? extends TakePicturesSpecific> startCamera(MainMenu menu, Class<? extends TakePicturesSpecific> expected) {
		menu.findViewById(R.id.bCameraButton).performClick();
		// The for-result intent is kept so that receiveResult can later answer this very request.
		cameraIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), cameraIntent.getComponent().getClassName());
		ActivityController<? extends TakePicturesSpecific> controller = Robolectric.buildActivity(expected, cameraIntent).setup();
		SurfaceView surface = (SurfaceView) controller.get().findViewById(R.id.surface_camera);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
		// Each registered callback is told the surface exists, then a 640x480 surface change is
		// reported, as a real preview would report on start.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 640, 480);
		return controller;
	}

	/** Clicks the take-picture button and hands the callback a JPEG of the given colour. */
	private void shoot(Activity camera, int colour) {
		camera.findViewById(R.id.bTakePicture).performClick();
		// The click must have reached takePicture, which stores the callback.
		assertNotNull("takePicture was not called", CapturingCamera.jpegCallback);
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Camera.PictureCallback callback = CapturingCamera.jpegCallback;
		// Clearing the callback before calling it means the next shoot fails unless the screen
		// takes another picture.
		CapturingCamera.jpegCallback = null;
		callback.onPictureTaken(jpeg.toByteArray(), CapturingCamera.taking);
	}

	/** Idles the main looper while the background save goes on, for up to a minute. */
	private void waitFinished(Activity camera) throws InterruptedException {
		// Up to 600 rounds of idling plus 100 ms, about 60 s, before the finishing check fails.
		for (int i = 0; i < 600 && !camera.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue("camera screen did not finish", camera.isFinishing());
	}

	private File taken(String suffix) {
		return new File(ReadWrite.rootDir, "takenPicture" + File.separator + suffix);
	}

	private int centre(File file) {
		Bitmap b = BitmapFactory.decodeFile(file.getPath());
		// JPEG shifts colours slightly, so the tests check one channel above 200 rather than an
		// exact pixel value.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void twoPicturesAreSavedAndMainMenuShowsThem() throws Exception {
		prefs.setGlobal("nbPictures", "2");
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ActivityController<? extends TakePicturesSpecific> controller = startCamera(menu, TakeTwoPictures.class);
		TakePicturesSpecific camera = controller.get();

		// the saves wait until both pictures are taken
		List<Runnable> saves = new ArrayList<Runnable>();
		// AsyncTask work is collected in the list instead of running, which shows that two saves
		// are queued once both shots are taken; they run afterwards on this thread.
		ShadowPausedAsyncTask.overrideExecutor(saves::add);
		shoot(camera, Color.RED);
		shoot(camera, Color.BLUE);
		assertEquals(2, saves.size());
		for (Runnable save : saves) {
			save.run();
		}
		waitFinished(camera);
		controller.pause();

		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The first shot, red, is saved as the left picture and the second, blue, as the right.
		assertTrue(Color.red(centre(taken("left.jpg"))) > 200);
		assertTrue(Color.blue(centre(taken("right.jpg"))) > 200);

		// Answering the camera request selects the takenPicture scene and enables Render.
		shadowOf(menu).receiveResult(cameraIntent, Activity.RESULT_OK, null);
		assertEquals("takenPicture", prefs.getGlobal("selectedProject"));
		assertTrue(menu.findViewById(R.id.bRender).isEnabled());
	}

	@Test
	public void onePictureReplacesTheOldSceneDepth() throws Exception {
		prefs.setGlobal("nbPictures", "1");
		// An old depth map is written for takenPicture; taking a single new picture must remove it
		// and leave no right picture.
		ReadWrite.writeImageFile("takenPicture", "depth.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ActivityController<? extends TakePicturesSpecific> controller = startCamera(menu, TakeOnePicture.class);
		TakePicturesSpecific camera = controller.get();

		shoot(camera, Color.GREEN);
		waitFinished(camera);
		controller.pause();

		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertTrue(Color.green(centre(taken("left.jpg"))) > 200);
		assertFalse(taken("right.jpg").exists());
		assertFalse(taken("depth.png").exists());
	}
}
