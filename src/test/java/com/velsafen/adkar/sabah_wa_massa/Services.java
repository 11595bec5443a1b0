package com.velsafen.adkar.sabah_wa_massa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the services the app starts: each started intent is delivered to
 * the running instance of its service, which is created on its first intent.
 */
final class Services {
	private final Map<String, Service> running = new HashMap<String, Service>();
	private final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
	private final Map<String, Class<? extends Service>> replaced = new HashMap<String, Class<? extends Service>>();
	private final List<Intent.FilterComparison> bound = new ArrayList<Intent.FilterComparison>();
	final List<Intent> delivered = new ArrayList<Intent>();
	private int startId;

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> service) {
		return (T) running.get(service.getName());
	}

	void put(Service service) {
		running.put(service.getClass().getName(), service);
	}

	/**
	 * The service is created as the given subclass.
	 */
	void replace(Class<? extends Service> service, Class<? extends Service> by) {
		replaced.put(service.getName(), by);
	}

	/**
	 * A bindService with this intent connects to the running instance of the service.
	 */
	void bind(Intent intent) {
		bound.add(new Intent.FilterComparison(intent));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), instance(intent).onBind(intent));
	}

	/**
	 * Delivers every intent started so far; binds are left out.
	 */
	void runStarted() {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (!bound.contains(new Intent.FilterComparison(intent))) {
				deliver(intent);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Service instance(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service service = running.get(name);
		if (service != null && stopped(service, name)) {
			service.onDestroy();
			service = null;
		}
		if (service == null) {
			try {
				Class<? extends Service> type = replaced.containsKey(name) ? replaced.get(name) : (Class<Service>) Class.forName(name);
				service = Robolectric.buildService(type, intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, service);
		}
		return service;
	}

	void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service service = instance(intent);
		delivered.add(intent);
		lastStartIds.put(name, ++startId);
		service.onStartCommand(intent, 0, startId);
	}

	/**
	 * Stopped by stopSelf(), or by stopSelf(id) for its latest start.
	 */
	private boolean stopped(Service service, String name) {
		ShadowService shadow = shadowOf(service);
		int id = ReflectionHelpers.getField(shadow, "stopSelfId");
		return shadow.isStoppedBySelf() && (id == 0 || id == lastStartIds.get(name));
	}

	void destroyAll() {
		for (Service service : running.values()) {
			service.onDestroy();
		}
		running.clear();
	}
}
