// Stand-in for the Android support library's MenuItemCompat, written for this build (no registry
// serves the support library). The app calls only the two short-named members on its refresh
// item: b shows the item's action view (the progress shown while refreshing), a hides it again.
// They hand on to the framework MenuItem, which needs the item to have an action view.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}

	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}
}
