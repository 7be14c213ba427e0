// Stand-in for the Android support library's ContextCompat, written for this build (no registry
// serves the support library). Only the member the app calls; it hands on to the Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
