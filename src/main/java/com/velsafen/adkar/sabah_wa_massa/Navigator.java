package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.content.Intent;

/**
 * The one place screens are opened from, so every screen is started the same way.
 */
final class Navigator {
	private Navigator() {
	}

	static void open(Context context, Intent intent) {
		context.startActivity(intent);
	}
}
