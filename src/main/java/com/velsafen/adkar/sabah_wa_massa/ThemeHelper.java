/*
 * Two lookups for an activity's theme: the theme resource from its manifest entry, and the
 * colorPrimary value that theme resolves.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/**
 * Reads a screen's theme: its resource id, and its primary colour.
 */
final class ThemeHelper {
	private ThemeHelper() {
	}

	static int getThemeId(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			// Used when the package manager cannot find the activity: the application-wide theme.
			return activity.getApplicationInfo().theme;
		}
	}

	static int getThemeColor(Activity activity) {
		TypedArray colors = activity.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
		// Returns -1, opaque white as an ARGB int, when colorPrimary is not set.
		int color = colors.getColor(0, -1);
		colors.recycle();
		return color;
	}
}
