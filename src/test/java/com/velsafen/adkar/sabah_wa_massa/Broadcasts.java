package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the app's local broadcasts of the given actions; await runs the main looper until one
 * arrives.
 */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<Intent>();
	/**
	 * When set, the services the app starts are run while waiting.
	 */
	Services services;

	/**
	 * LocalBroadcastManager is a process-wide singleton; each test starts with a new one.
	 */
	Broadcasts(String... actions) {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	Intent await(String action) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (services != null) {
				services.runStarted();
			}
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (this) {
				for (Intent intent : received) {
					if (action.equals(intent.getAction())) {
						received.remove(intent);
						return intent;
					}
				}
			}
			waitFor(10);
		}
		fail("No broadcast " + action + " among " + received);
		return null;
	}

	static void waitFor(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
