/*
 * Checks the launcher intent from the manifest: it opens the home screen, whose list shows the
 * seven screen titles in order, and tapping a row starts that screen's activity.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** The manifest's launcher starts the home screen, which lists the seven screens and opens the one tapped. */
	@Test
	public void launcherListsTheSevenScreensAndOpensOne() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The activity class comes from the manifest's launcher entry rather than from a fixed
		// class.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ListView list = home.findViewById(R.id.screens);
		String[] expected = { "Audio501497", "Audio501499", "Audio501500", "Audio501501", "Audio501502", "Audio501504",
				"Audio501505" };
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			// Each row's text must equal the screen's "_activity_title" string resource.
			int title = ctx.getResources().getIdentifier(expected[i] + "_activity_title", "string", ctx.getPackageName());
			assertEquals(ctx.getString(title), list.getAdapter().getItem(i));
		}
		// Layout creates the child rows that the click and the last check need.
		list.layout(0, 0, 480, 800);
		// Row 3 is the fourth entry, so Audio501501 must start.
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals(ctx.getPackageName() + ".Audio501501",
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The first row's view shows the first screen's title.
		assertEquals(ctx.getString(R.string.Audio501497_activity_title), ((TextView) list.getChildAt(0)).getText());
	}
}
