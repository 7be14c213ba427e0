package com.mivorio.dev663317.app656589;

import android.content.Context;

/**
 * The app's name, as shared text falls back to it. Screens keep the name's resource id under
 * other names (seed, colour theme); those readers hand on to the same two.
 */
public class AppInfo {

	/**
	 * The context is not consulted; every caller gets R.string.app_name.
	 */
	public static int getAppNameResId(Context context) {
		return R.string.app_name;
	}

	/** The name behind a resource id from getAppNameResId; -1 means not resolved yet. */
	public static String getAppName(Context context, int appNameResId) {
		// Any id other than -1 goes straight to getString, so it must be a string resource id.
		return context.getString(appNameResId != -1 ? appNameResId : getAppNameResId(context));
	}

	/**
	 * Same id as getAppNameResId, which is why a stored seed can later be passed to getName.
	 */
	public static int getDefaultSeed(Context context) {
		return getAppNameResId(context);
	}

	public static int getColorTheme(Context context) {
		return getAppNameResId(context);
	}

	public static String getName(Context context, int seed) {
		return getAppName(context, seed);
	}
}
