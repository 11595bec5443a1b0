package com.velsafen.adkar.sabah_wa_massa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's content ads: the app is built without an ad network, so no ad is
 * requested and the ad layout stays empty.
 */
final class AdManager {
	private AdManager() {
	}

	static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	static void onRestart() {
	}
}
