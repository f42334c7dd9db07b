package com.galtevik.song.ringtone.kw;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad. The screens' content-ad slot is hidden,
 * and a refresh does nothing.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
