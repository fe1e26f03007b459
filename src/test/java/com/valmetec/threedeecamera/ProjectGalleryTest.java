/*
 * Checks that long-pressing a scene row in SelectProject and choosing the second dialog item opens
 * ProjectGallery for that scene alone, with its pictures in creation order; it reuses
 * SelectProjectTest's scene and launcher helpers through the static import.
 */
package com.valmetec.threedeecamera;

import static com.valmetec.threedeecamera.SelectProjectTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectGalleryTest {

	@Test
	public void listsTheSelectedScenesPictures() throws Exception {
		makeScene("lake", "left.jpg", "right.jpg", "depth.png");
		// A second scene sits in the list so that the three-item count shows the gallery holds
		// only the pressed row's files.
		makeScene("hill", "left.jpg");
		SelectProject a = start();
		longPressItem(a, row(a, "lake"), 1);
		Intent toGallery = shadowOf(a).getNextStartedActivity();
		assertEquals(ProjectGallery.class.getName(), toGallery.getComponent().getClassName());
		ProjectGallery g = Robolectric.buildActivity(ProjectGallery.class, toGallery).setup().get();
		assertEquals(3, ((Gallery) g.findViewById(R.id.projectgallery)).getAdapter().getCount());
		// Only the first count entries of name are compared, so unused slots of the array do not
		// matter.
		assertArrayEquals(new String[] {"left.jpg", "right.jpg", "depth.png"}, java.util.Arrays.copyOf(g.name, g.count));
	}
}
