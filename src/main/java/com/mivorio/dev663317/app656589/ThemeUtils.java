package com.mivorio.dev663317.app656589;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from the current theme and from a theme overlay such as the one
 * named by R.attr.toolbar_theme. Some screens use other names for the same readers; those hand on.
 */
public class ThemeUtils {

	/** The resource a theme attribute points to, or 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value. A missing attribute
		// gives 0, which is no valid resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Same as resolveResourceId, under the name other screens use.
	 */
	public static int resolveAttrResourceId(Context context, int attr) {
		return resolveResourceId(context, attr);
	}

	/** The colour a theme attribute gives, or the fallback when the theme does not set it. */
	public static int resolveColor(Context context, int attr, int fallback) {
		// A one-element attribute array, so the value sits at index 0.
		TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[] { attr });
		int color = attributes.getColor(0, fallback);
		// The TypedArray is recycled right after the read and must not be touched afterwards.
		attributes.recycle();
		return color;
	}

	public static int resolveColor(Context context, int attr) {
		// A fallback of 0 is a fully transparent colour, so an unset attribute cannot be told from
		// a transparent one.
		return resolveColor(context, attr, 0);
	}

	/**
	 * Same as resolveColor(context, attr), under another name.
	 */
	public static int resolveAttrColor(Context context, int attr) {
		return resolveColor(context, attr, 0);
	}

	public static Context getThemedContext(Context context, int themeResId) {
		// The overlay sits on the base context's theme. Attributes the overlay leaves unset come
		// from the base theme.
		return new ContextThemeWrapper(context, themeResId);
	}

	/** A theme's primary text colour: the colour of the toolbar's title and active controls. */
	public static int getPrimaryColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * These two aliases always give the primary text colour.
	 */
	public static int getTitleColor(Context context) {
		return getPrimaryColor(context);
	}

	public static int getControlColor(Context context) {
		return getPrimaryColor(context);
	}

	/** A theme's secondary text colour, for inactive controls; the fallback when it has none. */
	public static int getSecondaryColor(Context context, int fallback) {
		return resolveColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * These two aliases always give the secondary text colour, with the same fallback.
	 */
	public static int getInactiveColor(Context context, int fallback) {
		return getSecondaryColor(context, fallback);
	}

	public static int getTintColor(Context context, int fallback) {
		return getSecondaryColor(context, fallback);
	}
}
