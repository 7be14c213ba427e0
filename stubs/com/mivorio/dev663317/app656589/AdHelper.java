// Stand-in for the ad network, written for this build: ads are not rebuilt, so this shows no ad
// and does nothing; it only lets the screens' calls run.
package com.mivorio.dev663317.app656589;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}

	public static void reset() {
	}

	public static void onRestart() {
	}
}
