/*
 * Holds one URI's cache record: file path, progress, state and completion flag. It is
 * serializable, so AudioCacheMap's HashMap can be saved and parceled.
 */
package com.mivorio.dev663317.app656589;

import java.io.Serializable;

public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String filePath = "";
	public int progress;
	public CacheState state = CacheState.NONE;
	public boolean cached;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
