// Stand-in for the Android support library's LinearLayoutManager, written for this build (no
// registry serves the support library). Only the members the app calls; they hand on to the
// RecyclerView stand-in's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	/** The adapter position of the first row lying wholly inside the list, or NO_POSITION. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView != null) {
			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				View child = recyclerView.getChildAt(i);
				if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
					return recyclerView.getFirstVisiblePosition() + i;
				}
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition(int position) {
		// Dropped before attachment; the library keeps it for the next layout.
		if (recyclerView != null) {
			recyclerView.setSelection(position);
		}
	}
}
