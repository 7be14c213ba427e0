// Stand-in for the Android support library's MenuItemCompat, written for this build (no registry
// serves the support library). The app calls only the two members on its refresh item:
// expandActionView shows the item's action view (the progress shown while refreshing),
// collapseActionView hides it again. They hand on to the framework MenuItem, which needs the
// item to have an action view.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}

	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}
}
