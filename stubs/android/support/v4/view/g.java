// Stand-in for the Android support library's short-named g, written for this build: the same
// class as MenuItemCompat, so g.a and g.b are MenuItemCompat's own static members.
package android.support.v4.view;

public class g extends MenuItemCompat {
}
