package com.valmetec.threedeecamera;

import static org.junit.Assert.*;

import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void galleryInflates() {
		ProjectGallery a = Robolectric.buildActivity(ProjectGallery.class).setup().get();
		assertNotNull(a.findViewById(R.id.projectgallery));
	}
}
