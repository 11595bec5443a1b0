package com.velsafen.adkar.sabah_wa_massa;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * Whether this device restricts what the galleries offer: setting the wallpaper can be disallowed
 * by the device's policy.
 */
final class BuildFlags {
	private BuildFlags() {
	}

	static boolean isRestricted() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				&& !WallpaperManager.getInstance(AndromoApplication.getAppContext()).isSetWallpaperAllowed();
	}
}
