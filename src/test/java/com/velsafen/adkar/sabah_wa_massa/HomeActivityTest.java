/*
 * Checks the launcher screen's list of four screens and that Up from a gallery returns to it. The
 * list is taken as the first child of the content view, and items are compared with the screens'
 * title strings.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void listsTheFourScreensAndOpensTheTappedOne() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.Audio509485_activity_title), list.getAdapter().getItem(0));
		assertEquals(home.getString(R.string.Gallery224204_activity_title), list.getAdapter().getItem(3));

		// Position 2 opens Gallery224202; position 0 and 3 are checked only by their titles.
		list.performItemClick(null, 2, 2);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals("com.velsafen.adkar.sabah_wa_massa.Gallery224202", started.getComponent().getClassName());
	}

	@Test
	public void upGoesToTheLauncher() {
		Gallery224202 gallery = Robolectric.buildActivity(Gallery224202.class).setup().get();
		// Up on a gallery starts HomeActivity and finishes the gallery.
		assertTrue(shadowOf(gallery).clickMenuItem(android.R.id.home));
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(gallery.isFinishing());
	}
}
