package com.velsafen.adkar.sabah_wa_massa;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * What the device offers for setting a wallpaper: WallpaperManager's stream API, and the system's
 * wallpaper picker, used when no app takes the "set as" chooser.
 */
final class WallpaperSupport {
	private WallpaperSupport() {
	}

	static boolean canUseStreamApi() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

	static boolean isWallpaperPickerAvailable() {
		return new Intent(Intent.ACTION_SET_WALLPAPER)
				.resolveActivity(AndromoApplication.getAppContext().getPackageManager()) != null;
	}

	static void openWallpaperPicker(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
