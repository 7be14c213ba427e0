/*
 * Keeps per-URI cache state as CacheItem records in a HashMap and answers the CacheLoader calls
 * about it. Writers go through obtain, which creates an entry on first use. Readers go through
 * getItem, which never adds one. Only setStatus notifies the listener; changes to progress, path
 * and completion are silent.
 */
package com.mivorio.dev663317.app656589;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;

// The cache entries by source URI. Travels as a Parcelable to AudioCacheSaver and back from
// AudioCacheLoader; the listener stays behind.
public class AudioCacheMap implements CacheLoader, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * AudioCacheSaver serializes this map directly.
	 */
	final HashMap<String, CacheItem> items;
	/**
	 * Built once per instance from the external storage root.
	 */
	private final String cacheDirectory = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.mivorio.dev663317.app656589/cache").getPath();
	private CacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(final HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * A new entry starts with an empty path, zero progress, state NONE and not cached.
	 */
	private CacheItem obtain(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public final CacheItem getItem(final String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI gets a new item each time that is never stored, so reads don't grow the
		// map.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cacheDirectory;
	}

	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String fromUri, final int progress) {
		obtain(fromUri).progress = progress;
	}

	@Override
	public final void setProgressWithStatus(final String fromUri, final int progress,
			final CacheItem.CacheState status) {
		// Progress is stored before the status, so a listener told of the new status already sees
		// the new progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public final void setStatus(final String fromUri, final CacheItem.CacheState status) {
		obtain(fromUri).state = status;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public final void setFilePath(final String fromUri, final String filePath) {
		obtain(fromUri).filePath = filePath;
	}

	@Override
	public final void setCompleted(final String fromUri, final boolean isCompleted) {
		obtain(fromUri).cached = isCompleted;
	}

	@Override
	public final boolean contains(final String fromUri) {
		// True only after a setter has run for the URI. getItem alone never adds it.
		return items.containsKey(fromUri);
	}

	@Override
	public final boolean isCached(final String fromUri) {
		return getItem(fromUri).cached;
	}

	@Override
	public final CacheItem.CacheState getStatus(final String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public final String getFilePath(final String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public final String getFileName(final String fromUri) {
		return new File(getFilePath(fromUri)).getName();
	}

	// The URI's hash keeps two files of the same name from different places apart.
	@Override
	public final String createFilePath(final String fromUri) {
		// toHexString treats the hash as unsigned: a hash of 255 gives a name starting "ff_", and
		// one of -1 gives "ffffffff_".
		return new File(cacheDirectory, Integer.toHexString(fromUri.hashCode()) + "_"
				+ URLUtil.guessFileName(fromUri, null, null)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(final Parcel in) {
			// A rebuilt map recomputes its cache directory on the receiving side.
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
