/*
 * Keeps an application Context in a static field, so callers without one can ask
 * ConnectivityManager whether the active network is connected. setContext must run first, or
 * isConnected meets a null context.
 */
package com.lorsatra.piano.rohani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, as Android's ConnectivityManager reports it.
 */
public final class NetworkChecker {
	private static Context context;

	private NetworkChecker() { }

	/** Gives the checker the Context it asks ConnectivityManager through. */
	public static void setContext(final Context context) {
		NetworkChecker.context = context.getApplicationContext();
	}

	public static boolean isConnected() {
		final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network counts as not connected.
		return info != null && info.isConnected();
	}
}
