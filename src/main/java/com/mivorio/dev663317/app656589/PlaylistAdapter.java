package com.mivorio.dev663317.app656589;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of an album screen: one row per playlist item, in the screen's row layout. A
 * row shows the track's title and description and marks the playlist's current track with the
 * player's state. A click plays the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final ImageView state;
		final TextView title;
		final TextView description;

		TrackHolder(View itemView) {
			super(itemView);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at a position, or null when there is none. */
	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself. The parent only supplies
		// the layout params.
		final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time, so it is still correct after items move. It
				// is NO_POSITION (-1) while an update is pending, and the listener must accept
				// that.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// playlist is not checked for null here. getItemCount() returns 0 without a playlist, so
		// no row is bound then.
		AudioItem item = playlist.getItem(position);
		String description = item != null ? item.description : null;
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(description);
		// A null or empty description is hidden as GONE, so the row leaves no blank gap.
		// Visibility is set on every bind because holders are reused.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// Only the current track shows the player's state: playing (or preparing) or paused.
		int stateIcon = 0;
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.playbackState) {
				case Playing:
				case Preparing:
					stateIcon = android.R.drawable.ic_media_play;
					break;
				case Paused:
					stateIcon = android.R.drawable.ic_media_pause;
					break;
				// Stopped and every other state show no icon.
				default:
					break;
			}
		}
		// Set on every bind, 0 included, so a reused row doesn't keep another track's icon.
		// Resource id 0 clears the image.
		holder.state.setImageResource(stateIcon);
	}
}
