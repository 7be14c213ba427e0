// Stand-in for the Android support library's RecyclerView, written for this build (no registry
// serves the support library). It is a framework ListView: the Adapter is also the list's
// ListAdapter, creating a ViewHolder per row view and binding it to its position, so the rows
// really show and notifyDataSetChanged (BaseAdapter's) rebinds them. Only the members the app
// calls, in the support library's shape; being a ListAdapter, an Adapter also declares getItem.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends ListView {
	public static final int NO_POSITION = -1;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A ListView measures its own rows; nothing to do. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	/**
	 * Unlike the support library, where the layout manager positions the rows, this stub only
	 * stores a back-reference; ListView lays the rows out itself.
	 */
	public void setLayoutManager(LayoutManager layout) {
		layout.recyclerView = this;
	}

	@Override
	public Adapter getAdapter() {
		return (Adapter) super.getAdapter();
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
		private final Map<View, VH> holders = new HashMap<>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		@Override
		public final int getCount() {
			return getItemCount();
		}

		@Override
		public long getItemId(int position) {
			return NO_POSITION;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			VH holder = holders.get(convertView);
			if (holder == null) {
				holder = onCreateViewHolder(parent, getItemViewType(position));
				holders.put(holder.itemView, holder);
			}
			holder.position = position;
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}
}
