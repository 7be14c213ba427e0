// Stand-in for the Android support library's ActivityCompat, written for this build (no registry
// serves the support library). Only the members the app calls; they hand on to the Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		// No API-level check here, unlike the support library, which gives false below API 23.
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
