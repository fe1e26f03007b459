/*
 * Tests MainMenu as SelectProject's new-scene rows open it, using start, list, picture, pick and
 * idle from SelectProjectTest. Render must stay off while a picture is missing, and two identical
 * pictures must bring up a "Bad images?" dialog. The one-picture row (position 1) hides the right
 * picture and ends in FixDepth with an empty depth map. A picture returned as a content URI that
 * the media provider does not list must still be copied into the project. Test pictures go to the
 * app's cache directory.
 */
package com.valmetec.threedeecamera;

import static com.valmetec.threedeecamera.SelectProjectTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.tools.ReadWrite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/** MainMenu as the new-scene row at position row starts it. */
	static MainMenu newScene(SelectProject a, int row) {
		// The row's position doubles as its id. The intent that SelectProject starts is then used
		// to build MainMenu, as the system would.
		list(a).performItemClick(null, row, row);
		Intent toMenu = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(MainMenu.class, toMenu).setup().get();
	}

	@Test
	public void renderStaysDisabledWhileAPictureIsMissing() throws Exception {
		File left = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "l.jpg"), Color.RED);
		MainMenu m = newScene(start(), 0);
		// With no picture chosen, render is disabled.
		assertFalse(m.findViewById(R.id.bRender).isEnabled());
		pick(m, R.id.bLeftImage, left);
		// A picked left picture is copied into the customProject folder as left.jpg, yet render
		// stays off until the right one is there too.
		assertTrue(ReadWrite.imageFileExists("customProject", "left.jpg"));
		assertFalse(m.findViewById(R.id.bRender).isEnabled());
	}

	@Test
	public void identicalPicturesAreQuestioned() throws Exception {
		File same = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "same.jpg"), Color.RED);
		MainMenu m = newScene(start(), 0);
		pick(m, R.id.bLeftImage, same);
		pick(m, R.id.bRightImage, same);
		// Both sides were given the same file, so render asks for confirmation instead of
		// starting.
		m.findViewById(R.id.bRender).performClick();
		assertEquals("Bad images?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void onePictureSceneGetsEmptyDepthAndGoesToFixDepth() throws Exception {
		File left = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "one.jpg"), Color.GREEN);
		SelectProject a = start();
		MainMenu m = newScene(a, 1);
		// Row 1 opens a one-picture scene, whose right-picture block is hidden.
		assertEquals(View.GONE, m.findViewById(R.id.layoutRightPicture).getVisibility());
		pick(m, R.id.bLeftImage, left);
		m.findViewById(R.id.bRender).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the save dialog starts the work; idle lets it finish before the files are
		// checked.
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The needToRecompute preference holds the new project's prefix, and its depth.png must
		// already exist.
		String prefix = new Preferences(a).getGlobal("needToRecompute");
		assertTrue(ReadWrite.imageFileExists(prefix, "depth.png"));

		// Returning RESULT_OK from MainMenu to SelectProject must start FixDepth on that prefix
		// and bring currentlyConstructing back to 0.
		shadowOf(a).receiveResult(new Intent(a, MainMenu.class), Activity.RESULT_OK, null);
		idle();
		assertEquals(FixDepth.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(prefix, new Preferences(a).getGlobal("selectedProject"));
		assertEquals(0, SelectProject.currentlyConstructing);
	}

	/** A media provider that lists no picture. */
	public static class EmptyMediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Returns an empty cursor with the asked-for columns, so any lookup of a picture finds no
		 * row.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pictureTheMediaProviderDoesNotListIsReadFromItsPath() throws Exception {
		File left = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "unlisted.jpg"), Color.RED);
		Robolectric.setupContentProvider(EmptyMediaProvider.class, "media.test");
		MainMenu m = newScene(start(), 0);
		m.findViewById(R.id.bLeftImage).performClick();
		Intent chooser = shadowOf(m).getNextStartedActivity();
		// The chooser's result is a content URI under media.test whose path is the file's own
		// path. The provider lists nothing for it, yet left.jpg must still end up in
		// customProject.
		shadowOf(m).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test" + left.getPath())));
		idle();
		assertTrue(ReadWrite.imageFileExists("customProject", "left.jpg"));
	}
}
