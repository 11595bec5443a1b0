package com.velsafen.adkar.sabah_wa_massa;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own, such as the providers'
 * error messages.
 */
public class AndromoApplication extends Application {
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}
}
