/*
 * Up navigation rests on one lookup: findParentClass walks the subclass's candidate names in
 * order. Its answer decides both whether onCreate shows the Up arrow and where
 * onOptionsItemSelected sends the user, and NavigationHelper gives the same answer for any
 * activity passed to it. The other protected methods are defaults for subclasses to override.
 * onPostCreate reports "no swatch" to onToolbarSwatchReady once the screen exists.
 */
package com.galtevik.song.ringtone.kw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the subclass's hook, shows the title and the Up arrow in the
 * action bar, and goes Up to the first parent screen that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether an activity has a parent screen to go Up to. Stateless, shared by all instances. */
	public static class NavigationHelper {
		public boolean isParentReachable(Activity activity, String layoutType) {
			// An activity not derived from this class never has a reachable parent.
			return activity instanceof AndromoActivity && ((AndromoActivity) activity).findParentClass() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass hook runs first, so the layout is in place before the action bar is read.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// Detail screens get the Up arrow even without a parent; pressing it then only finishes
		// the screen.
		if (isToolbarEnabled() && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No artwork swatch is taken from the toolbar here: -1 keeps the theme's colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected abstract void setContentView();

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return findParentClass() != null;
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** Called after onCreate with the toolbar's colour and its text colour; -1 means none. */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	/** Hook for reloading the content ad once the screen has settled. */
	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		Class<?> parent = findParentClass();
		if (parent != null) {
			Intent intent = new Intent(this, parent);
			// CLEAR_TOP with SINGLE_TOP brings back a parent already on the back stack instead of
			// stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		// finish runs whether or not a parent was found, so Up always leaves this screen.
		finish();
		return true;
	}

	/** The first class of getParentClassNamesArray() that loads, is an Activity and is not this screen. */
	Class<?> findParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				// A leading dot is resolved against the package name, so ".Main" becomes the
				// package name followed by ".Main".
				Class<?> c = Class.forName(name.startsWith(".") ? getPackageName() + name : name);
				if (Activity.class.isAssignableFrom(c) && c != getClass()) {
					return c;
				}
			} catch (ClassNotFoundException e) {
				// not part of this app; try the next one
			}
		}
		return null;
	}
}
