/*
 * Reads colours and resources from themes for the player controls: obtainStyledTheme builds a
 * theme whose values getForegroundColor and getDimmedColor then read.
 */
package com.galtevik.song.ringtone.kw;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours of the player controls, taken from the theme and the toolbar's theme overlay. */
public class ThemeUtils {
	/** The resource id an attribute of the context's theme points at, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The true flag follows references, so an attribute that points at another attribute
		// yields the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context's theme with the given style laid over it. */
	public static Resources.Theme obtainStyledTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// The fresh theme copies the context's theme, so applying the style leaves the context's
		// own theme untouched.
		theme.setTo(context.getTheme());
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int getForegroundColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, 0xdfffffff);
		a.recycle();
		return color;
	}

	/** The colour with its alpha scaled by the theme's disabledAlpha. */
	public static int getDimmedColor(Resources.Theme theme, int color) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// The unsigned shift reads alpha as 0 to 255 even for opaque colours: 0xff808080 at 0.5
		// gives 127, so 0x7f808080, with the RGB bits kept.
		return ((int) ((color >>> 24) * alpha) << 24) | (color & 0x00ffffff);
	}

	/** The colour an attribute of the context's theme gives, or 0. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
