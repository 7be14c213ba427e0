/*
 * Checks under Robolectric that the launcher list shows the five album screens' title strings in
 * this exact order, and that a click on a row starts the matching screen's activity in this app's
 * package.
 */
package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheAlbumScreensAndOpensThePickedOne() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.getListView();
		String[] titles = {
				activity.getString(R.string.Audio182404_activity_title),
				activity.getString(R.string.Audio182412_activity_title),
				activity.getString(R.string.Audio324670_activity_title),
				activity.getString(R.string.Audio324678_activity_title),
				activity.getString(R.string.Audio324680_activity_title) };
		// The adapter must hold exactly these five titles in this order, so row i maps to
		// titles[i].
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getAdapter().getItem(i));
		}

		// Row 4 holds the fifth title, so the started intent has to name the Audio324680 class.
		shadowOf(list).performItemClick(4);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.mivorio.dev663317.app656589.Audio324680", started.getComponent().getClassName());
		assertEquals(activity.getPackageName(), started.getComponent().getPackageName());
	}
}
