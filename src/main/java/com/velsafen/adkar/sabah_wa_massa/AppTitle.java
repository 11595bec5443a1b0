package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;

/**
 * The app's title, as its label in the manifest names it.
 */
final class AppTitle {
	private AppTitle() {
	}

	static int getTitleId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getTitle(Context context, int titleId) {
		return context.getString(titleId);
	}
}
