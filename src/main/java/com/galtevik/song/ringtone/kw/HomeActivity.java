/*
 * Shows a list of the screen titles and starts the matching screen activity on a tap. Titles are
 * resolved from string resources at layout time, and the tapped row position indexes the parallel
 * class-name array.
 */
package com.galtevik.song.ringtone.kw;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the seven audio screens by their titles and opens the one tapped. */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	/**
	 * Parallel to TITLES: row i shows TITLES[i] and opens SCREENS[i], so both arrays must keep the
	 * same length and order.
	 */
	static final String[] SCREENS = { "Audio501497", "Audio501499", "Audio501500", "Audio501501", "Audio501502",
			"Audio501504", "Audio501505" };
	static final int[] TITLES = { R.string.Audio501497_activity_title, R.string.Audio501499_activity_title,
			R.string.Audio501500_activity_title, R.string.Audio501501_activity_title,
			R.string.Audio501502_activity_title, R.string.Audio501504_activity_title,
			R.string.Audio501505_activity_title };

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class name is the app's package name plus the entry, so position 0 opens
		// "<package>.Audio501497"; if no such activity is declared, startActivity throws
		// ActivityNotFoundException.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
