package com.mivorio.dev663317.app656589;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An album's tracks in their list order, with the current track, the shuffled play order and
 * the repeat mode. A playlist is made by a {@link PlaylistBuilder} from a screen's four track
 * arrays, or read back from its JSON file by a {@link PlaylistFile}.
 * Its name is the folder in the assets that holds its bundled tracks (read as name, folder or
 * audioFolder); its id defaults to the name, so a screen rebuilding its playlist gets the same id.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum CreationMode { AUTOMATIC }

	/** Why the player moves on: MANUAL (skip) ignores ONE_TRACK repeat and wraps at the end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public final String id;
	public final String name, folder, audioFolder;
	public String title, description, author, imageUrl, link;
	/** The screen that made the playlist. */
	public String ownerClassName;
	public CreationMode creationMode;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state for the current track, shown in the list. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public final List<AudioItem> items;
	/** Play order in SHUFFLE mode: list positions. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(PlaylistBuilder builder)
	{
		// Takes the first non-null of assetPath, path and name, and is null if none is set. name,
		// folder and audioFolder all get this value.
		String path = builder.assetPath != null ? builder.assetPath : builder.path != null ? builder.path : builder.name;
		id = builder.id != null ? builder.id : path;
		name = folder = audioFolder = path;
		title = builder.title != null ? builder.title : path;
		description = builder.description;
		author = builder.author;
		imageUrl = builder.imageUrl;
		link = builder.link;
		// tag is used only when ownerClassName is null.
		ownerClassName = builder.ownerClassName != null ? builder.ownerClassName : builder.tag;
		creationMode = builder.creationMode;
		if (builder.repeatMode != null) repeatMode = builder.repeatMode;
		if (builder.shuffleMode != null) shuffleMode = builder.shuffleMode;
		// The builder's list is copied, so tracks the builder adds later don't reach this
		// playlist.
		items = new ArrayList<AudioItem>(builder.items);
		order = new int[items.size()];
		// order starts as list order and is sized for the items present now. Items added to the
		// list later have no place in it.
		for (int i = 0; i < order.length; i++) order[i] = i;
		if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
	}

	/**
	 * @return true if the track types name anything but bundled files, so the playlist goes
	 * through the screen's playlist manager (expanded, saved and loaded again) rather than being
	 * built on the spot.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Only positions present in both arrays are checked. valueOf throws
		// IllegalArgumentException for a name that is not a TrackType constant.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET) return true;
		}
		return false;
	}

	/** Comparisons need no preparing; kept for the screens that call it before comparing. */
	public static boolean prepareComparison()
	{
		return true;
	}

	public static boolean prepareSync()
	{
		return prepareComparison();
	}

	public static boolean isSyncEnabled()
	{
		return prepareComparison();
	}

	public int size()
	{
		return items.size();
	}

	public int getTrackCount()
	{
		return size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** @return the item at this list position, or null if there is none */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public String getUriAt(int index)
	{
		return getUri(index);
	}

	public String getUrl(int index)
	{
		return getUri(index);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// An out-of-range index clears the current track instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 never counts as current, even when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++) {
			// The first match in list order wins.
			if (items.get(i).isSameTrack(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++) {
			// A null uri argument matches nothing, but every item's uri must be non-null.
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	public int indexOfUrl(String url)
	{
		return indexOfUri(url);
	}

	/** @return true if the other playlist is this album's playlist (the same id) */
	public boolean isSameAs(Playlist other)
	{
		// Only ids are compared, so two playlists of one album match even when their tracks
		// differ.
		return other != null && id.equals(other.id);
	}

	public boolean matches(Playlist other)
	{
		return isSameAs(other);
	}

	/** @return true if the other object is the same playlist with the same tracks in list order */
	public boolean contentEquals(Object other)
	{
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) return false;
		Playlist playlist = (Playlist) other;
		// Order counts here: the same tracks in a different list order are not equal.
		if (playlist.items.size() != items.size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(playlist.items.get(i))) return false;
		}
		return true;
	}

	public boolean isEqualTo(Object other)
	{
		return contentEquals(other);
	}

	public boolean isIdentical(Object other)
	{
		return contentEquals(other);
	}

	/** @return true if both playlists play their tracks in the same shuffled order */
	public boolean hasSameOrder(Playlist other)
	{
		// Compares the order arrays even in SEQUENTIAL mode, where they go unused but may still
		// hold an earlier shuffle.
		return other != null && Arrays.equals(order, other.order);
	}

	public boolean sharesOrderWith(Playlist other)
	{
		return hasSameOrder(other);
	}

	/** Makes a new random play order, used in SHUFFLE mode. */
	public void shuffle()
	{
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) positions.add(i);
		// Each call gives a fresh order. The current track keeps its list position, but its place
		// in the play order moves.
		Collections.shuffle(positions);
		for (int i = 0; i < order.length; i++) order[i] = positions.get(i);
	}

	/** @return the current track's place in the play order, or -1 with no current track */
	private int playPosition()
	{
		// In SEQUENTIAL mode the play position is the list position. A current track missing from
		// order gives -1, so next() starts at the first track.
		if (currentIndex == -1 || shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) return i;
		}
		return -1;
	}

	private int atPlayPosition(int position)
	{
		// For example, with order {2, 0, 1}, play position 0 is list position 2.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Moves to the next track in play order. A finished track is played again in ONE_TRACK mode;
	 * after the last track, ALL_TRACKS (or a MANUAL skip) goes back to the first.
	 * @return false if playing should stop: the playlist is empty or it has ended
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty()) return false;
		// A COMPLETED track under ONE_TRACK stays current. With no current track this falls
		// through so that the first track is picked.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
		// With no current track, playPosition() is -1, so play starts at position 0.
		int position = playPosition() + 1;
		if (position >= items.size()) {
			// For example, with 3 tracks, the current one at play position 2 and repeat OFF:
			// COMPLETED returns false and leaves the last track current, while MANUAL wraps to
			// position 0.
			if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) return false;
			position = 0;
		}
		currentIndex = atPlayPosition(position);
		return true;
	}

	public boolean moveToNext(AdvanceReason reason)
	{
		return next(reason);
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public boolean previous()
	{
		if (items.isEmpty()) return false;
		// From the first track, or with no current track (-1 - 1 = -2), this wraps to the last
		// track in play order.
		int position = playPosition() - 1;
		currentIndex = atPlayPosition(position < 0 ? items.size() - 1 : position);
		return true;
	}

	public boolean moveToPrevious()
	{
		return previous();
	}

	/**
	 * Makes a playlist from track arrays: each file with its title, description and track type
	 * (a {@link AudioItem.TrackType} name). Expanding runs on the playlist manager's worker thread
	 * and can be cancelled from another thread.
	 */
	public static class PlaylistBuilder
	{
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String id, name, assetPath, path;
		public String title, description, author, imageUrl, link;
		public String ownerClassName, tag;
		public CreationMode creationMode;
		public RepeatMode repeatMode;
		public ShuffleMode shuffleMode;
		final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile because cancel() may run on another thread while addTracks is looping.
		 */
		private volatile State state = State.PENDING;

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder(Context context)
		{
			this(null, null);
		}

		/**
		 * Adds one track for each file; stops early if cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Only a PENDING builder moves to RUNNING. A builder that is already DONE or CANCELLED
			// adds nothing, so tracks are added only on the first call.
			if (state == State.PENDING) state = State.RUNNING;
			// The cancel check runs before each track, so tracks added before a cancel stay.
			// titles, descriptions and types must be at least as long as files.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
			// A cancelled run stays CANCELLED rather than becoming DONE.
			if (state == State.RUNNING) state = State.DONE;
			return this;
		}

		public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			return addTracks(files, titles, descriptions, types);
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public Playlist build()
		{
			return new Playlist(this);
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isStarted()
		{
			return isPending();
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}

	/** The builder under the name Audio182404 uses. */
	public static class Builder extends PlaylistBuilder
	{
		public Builder(Context context)
		{
			super(context);
		}

		@Override
		public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			super.addTracks(context, filesRes, titlesRes, descriptionsRes, typesRes);
			return this;
		}
	}

	/**
	 * A playlist's JSON file in the app's files folder. Reading takes two steps: readFile reads
	 * and parses the file (setting its timestamp, the time it was written), then createPlaylist
	 * makes the playlist. Another thread may set {@link #state} to CANCELLED.
	 */
	public static class PlaylistFile
	{
		public enum State { PENDING, LOADING, PARSING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		/** When the file was written, in milliseconds since the epoch. */
		public long fileTimestamp, timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException if there is no such file
		 */
		public void readFile(Context context, String filename) throws IOException
		{
			state = State.LOADING;
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				// The cancel check runs between reads. After a cancel, readFile returns without
				// parsing and leaves json as it was.
				for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; ) bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			if (state == State.CANCELLED) return;
			state = State.PARSING;
			try {
				// The whole file is held in memory and decoded as UTF-8, the encoding writeFile
				// uses.
				json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws if the key is missing, so a file without a timestamp ends as
				// FAILED.
				fileTimestamp = timestamp = json.getLong("timestamp");
				// A cancel that arrives during parsing is kept and not overwritten by DONE.
				if (state != State.CANCELLED) state = State.DONE;
			} catch (JSONException e) {
				// A parse error is recorded in state and not thrown, so callers must check
				// isFailed().
				e.printStackTrace();
				state = State.FAILED;
			}
		}

		public void load(Context context, String filename) throws IOException
		{
			readFile(context, filename);
		}

		public void readHeader(Context context, String filename) throws IOException
		{
			readFile(context, filename);
		}

		public void open(Context context, String filename) throws IOException
		{
			readFile(context, filename);
		}

		/**
		 * @return the playlist read by readFile, or null if its content is not a playlist
		 */
		public Playlist createPlaylist(Context context)
		{
			try {
				// Needs json from a successful readFile. id and name are required; the other
				// fields come back null when absent.
				PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("name"));
				builder.title = json.optString("title", null);
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.link = json.optString("link", null);
				JSONArray items = json.getJSONArray("items");
				// Repeat mode, shuffle mode, the current track and the owner class are not stored,
				// so the read playlist gets the defaults for these.
				for (int i = 0; i < items.length(); i++) builder.items.add(AudioItem.fromJson(items.getJSONObject(i)));
				// The result is kept here too, so a later writeFile writes it.
				return playlist = builder.build();
			} catch (JSONException e) {
				e.printStackTrace();
				state = State.FAILED;
				return null;
			}
		}

		public Playlist readPlaylist(Context context)
		{
			return createPlaylist(context);
		}

		public Playlist getPlaylist(Context context)
		{
			return createPlaylist(context);
		}

		public void writeFile(Context context, String filename) throws IOException
		{
			state = State.LOADING;
			String text;
			try {
				JSONArray items = new JSONArray();
				// Needs a playlist, either from the constructor or from an earlier createPlaylist.
				for (AudioItem item : playlist.items) items.put(item.toJson());
				// The write time is stored in the file, so readFile gives it back as
				// fileTimestamp.
				fileTimestamp = timestamp = System.currentTimeMillis();
				// put with a null value leaves the key out, so a null field is written as no key
				// and createPlaylist reads it back as null.
				text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("title", playlist.title).put("description", playlist.description).put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("items", items).toString();
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = State.DONE;
		}

		public void save(Context context, String filename) throws IOException
		{
			writeFile(context, filename);
		}

		public void write(Context context, String filename) throws IOException
		{
			writeFile(context, filename);
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isStarted()
		{
			return isPending();
		}

		public boolean isLoading()
		{
			return state == State.LOADING;
		}

		public boolean isRunning()
		{
			return isLoading() || isParsing();
		}

		public boolean isParsing()
		{
			return state == State.PARSING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == State.FAILED;
		}

		public boolean hasError()
		{
			return isFailed();
		}

		public boolean hasFailed()
		{
			return isFailed();
		}

		public boolean isStopped()
		{
			return isFailed();
		}
	}
}
