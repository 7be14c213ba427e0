package com.mivorio.dev663317.app656589;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Whether a network connection is up. AudioCacheService hands over its context when created;
// the other names callers use all ask the same question.
public final class NetworkChecker {
	private static Context context;

	private NetworkChecker() {
	}

	static void setContext(final Context context) {
		NetworkChecker.context = context.getApplicationContext();
	}

	public static boolean isAvailable() {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	public static boolean isConnected() {
		return isAvailable();
	}

	public static boolean isWifiConnected() {
		return isAvailable();
	}

	public static boolean isCachingAllowed() {
		return isAvailable();
	}

	public static boolean isDownloadAllowed() {
		return isAvailable();
	}

	public static boolean isDownloadingAllowed() {
		return isAvailable();
	}
}
