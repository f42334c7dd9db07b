/*
 * getLabelId returns the label's resource id, and getLabel reads that string when the id is
 * positive, otherwise taking the label the package manager loads.
 */
package com.galtevik.song.ringtone.kw;

import android.content.Context;

/** The app's label, as the share text names it. */
public class AppLabels {
	public static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int id) {
		if (id > 0) {
			return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
