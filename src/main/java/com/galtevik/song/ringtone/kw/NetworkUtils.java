/*
 * Answers connectivity questions through ConnectivityManager's active network.
 */
package com.galtevik.song.ringtone.kw;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network state. AudioCacheService hands it the application context as it starts. */
public final class NetworkUtils {
	/**
	 * Must be set before either query runs; while it is null, activeNetwork() throws
	 * NullPointerException.
	 */
	static Context appContext;

	private static NetworkInfo activeNetwork() {
		return ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/** A network is connected or connecting. */
	public static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		// No active network gives null, which both queries treat as offline.
		return info != null && info.isConnectedOrConnecting();
	}

	/** A network is connected. */
	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}
}
