/*
 * Every read goes through read, which resolves one attribute against the context's theme and then
 * recycles the TypedArray. themeFromRes wraps a context so that these reads see a different theme.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and themes read from the current theme's attributes. */
public class ThemeUtils {

	/** The colour that the attribute holds. */
	public static int getThemeColor(Context context, int attr) {
		return read(context, attr, 0, true);
	}

	/** The resource (a theme or style) that the attribute holds; 0 when it holds none. */
	public static int getAttrResourceId(Context context, int attr) {
		return read(context, attr, 0, false);
	}

	public static Context themeFromRes(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's text colour, readable on its background. */
	public static int contrastColor(Context theme) {
		// Falls back to opaque black when the theme has no primary text colour.
		return read(theme, android.R.attr.textColorPrimary, 0xFF000000, true);
	}

	/** The theme's dimmed text colour, for what is off; the given colour when it has none. */
	public static int mixColor(Context theme, int color) {
		return read(theme, android.R.attr.textColorSecondary, color, true);
	}

	private static int read(Context context, int attr, int fallback, boolean color) {
		// A one-element array, so the value is always at index 0.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return color ? a.getColor(0, fallback) : a.getResourceId(0, fallback);
		} finally {
			// Recycling in finally returns the array to the pool even when reading the value
			// throws.
			a.recycle();
		}
	}
}
