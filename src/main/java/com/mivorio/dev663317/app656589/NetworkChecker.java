package com.mivorio.dev663317.app656589;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Whether a network connection is up, and whether it is Wi-Fi. AudioCacheService hands over its
// context when created; isWifiConnected and isCachingAllowed ask for Wi-Fi, the other names for any network.
public final class NetworkChecker {
	/**
	 * Must be set by setContext before any check. Until then every check throws a
	 * NullPointerException.
	 */
	private static Context context;

	private NetworkChecker() {
	}

	static void setContext(final Context context) {
		// Keeps the application context so that this static field doesn't hold an activity or
		// service alive.
		NetworkChecker.context = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		// getActiveNetworkInfo returns null when there is no network, and the checks treat that as
		// not connected.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return (info != null) && info.isConnected();
	}

	public static boolean isConnected() {
		return isAvailable();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isCachingAllowed() {
		return isWifiConnected();
	}

	public static boolean isDownloadAllowed() {
		return isAvailable();
	}

	public static boolean isDownloadingAllowed() {
		return isAvailable();
	}
}
