/*
 * Theme attribute lookups for a context. They resolve an attribute to a resource id (0 when
 * unresolved), wrap a context in another theme, and read colour attributes with a fallback colour.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	static int getColor(Context context, int attr) {
		return getColor(context, attr, -1);
	}

	/**
	 * The TypedArray is recycled right after the read so its pooled storage can be reused.
	 */
	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray colors = context.obtainStyledAttributes(new int[] {attr});
		int color = colors.getColor(0, defaultColor);
		colors.recycle();
		return color;
	}

	static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or the primary colour at half strength.
	 */
	static int getSecondaryColor(Context context, int primaryColor) {
		// The fallback keeps the RGB of primaryColor and sets alpha to 0x80, so 0xFF336699 becomes
		// 0x80336699, about half opaque.
		return getColor(context, android.R.attr.textColorSecondary, (primaryColor & 0x00FFFFFF) | 0x80000000);
	}
}
