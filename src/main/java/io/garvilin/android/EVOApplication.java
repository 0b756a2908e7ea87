/*
 * Application subclass whose startup only runs the framework's default onCreate.
 */
package io.garvilin.android;

import android.app.Application;

public class EVOApplication extends Application {
	@Override
	public void onCreate() {
		// Android requires this super call; skipping it throws SuperNotCalledException.
		super.onCreate();
	}
}
