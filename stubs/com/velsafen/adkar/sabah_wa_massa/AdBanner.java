package com.velsafen.adkar.sabah_wa_massa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner: the app is built without an ad network, so no banner is
 * requested and the ad layout stays empty.
 */
final class AdBanner {
	private AdBanner() {
	}

	static void load(Activity activity, LinearLayout adLayout) {
	}
}
