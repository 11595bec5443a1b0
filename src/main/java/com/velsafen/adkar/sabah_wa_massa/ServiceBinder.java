package com.velsafen.adkar.sabah_wa_massa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so a binder kept by the system
 * does not keep a destroyed service.
 */
final class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
