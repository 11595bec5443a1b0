/*
 * Reports whether the active network, read through the application's ConnectivityManager, is
 * connected.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network.
 */
final class NetworkState {
	private NetworkState() {
	}

	static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No manager or no active network counts as offline.
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}
}
