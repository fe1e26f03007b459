package com.valmetec.threedeecamera;

import static com.valmetec.threedeecamera.SelectProjectTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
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
		list(a).performItemClick(null, row, row);
		Intent toMenu = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(MainMenu.class, toMenu).setup().get();
	}

	@Test
	public void renderStaysDisabledWhileAPictureIsMissing() throws Exception {
		File left = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "l.jpg"), Color.RED);
		MainMenu m = newScene(start(), 0);
		assertFalse(m.findViewById(R.id.bRender).isEnabled());
		pick(m, R.id.bLeftImage, left);
		assertTrue(ReadWrite.imageFileExists("customProject", "left.jpg"));
		assertFalse(m.findViewById(R.id.bRender).isEnabled());
	}

	@Test
	public void identicalPicturesAreQuestioned() throws Exception {
		File same = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "same.jpg"), Color.RED);
		MainMenu m = newScene(start(), 0);
		pick(m, R.id.bLeftImage, same);
		pick(m, R.id.bRightImage, same);
		m.findViewById(R.id.bRender).performClick();
		assertEquals("Bad images?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void onePictureSceneGetsEmptyDepthAndGoesToFixDepth() throws Exception {
		File left = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "one.jpg"), Color.GREEN);
		SelectProject a = start();
		MainMenu m = newScene(a, 1);
		assertEquals(View.GONE, m.findViewById(R.id.layoutRightPicture).getVisibility());
		pick(m, R.id.bLeftImage, left);
		m.findViewById(R.id.bRender).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		String prefix = new Preferences(a).getGlobal("needToRecompute");
		assertTrue(ReadWrite.imageFileExists(prefix, "depth.png"));

		shadowOf(a).receiveResult(new Intent(a, MainMenu.class), Activity.RESULT_OK, null);
		idle();
		assertEquals(FixDepth.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(prefix, new Preferences(a).getGlobal("selectedProject"));
		assertEquals(0, SelectProject.currentlyConstructing);
	}
}
