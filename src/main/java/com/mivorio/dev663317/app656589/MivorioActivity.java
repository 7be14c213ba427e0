package com.mivorio.dev663317.app656589;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: lays out the screen, shows its title in the framework's action bar
 * and takes Up back to the parent screen that the subclass names.
 */
public abstract class MivorioActivity extends Activity {

	/**
	 * Finds the parent screen of an activity: the first class in getParentClassNamesArray() that
	 * this app contains.
	 */
	public static class ParentResolver {

		public Class<?> resolve(MivorioActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					try {
						// The first name that loads is returned and later names are not tried. The
						// class found is not checked to be an activity.
						return Class.forName(name);
					} catch (ClassNotFoundException e) {
						// Not part of this build; the next name is tried.
					}
				}
			}
			return null;
		}

		/**
		 * The style names how Up is shown; "material" is the action bar's Up arrow, the only one
		 * here.
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			// The style is ignored. Reachable only means that resolve found a class.
			return resolve(activity) != null;
		}
	}

	/** The same resolver under the name some screens use. */
	public static class NavigationHelper extends ParentResolver {
	}

	private final ParentResolver parentResolver = new ParentResolver();

	/** Sets this screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** Class names of the screens Up may return to, in order of preference. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** Whether the screen colours the window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Colours for the toolbar and its title once they are known; -1 when there is none. No
	 * colours are taken from art here, so the screens use their theme's colours.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int titleColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The Up arrow shows only when isParentReachable is true. onOptionsItemSelected
				// checks the same method, so the two agree.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends the screen's own menu set-up. The flag asks for the base's menu items; the base has
	 * none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, parentResolver.resolve(this));
			// CLEAR_TOP with SINGLE_TOP brings back a parent already on the back stack instead of
			// stacking a new one. finish() then ends this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when ads held back at start may load; the ad stand-in holds none back. */
	public void onDelayedAdLoad() {
	}

	/** What the screen keeps across a configuration change. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The framework keeps the returned object across the change, and
		// getLastNonConfigurationInstance returns it afterwards.
		return onRetainCustomNonConfigurationInstance();
	}
}
