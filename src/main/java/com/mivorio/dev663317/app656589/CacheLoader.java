/*
 * Declares a cache of entries keyed by their source URI. Apart from the cache directory and the
 * listener, every method takes that URI and reads or sets one part of its entry: progress, state,
 * file path or completion.
 */
package com.mivorio.dev663317.app656589;

public interface CacheLoader {
	CacheItem getItem(String fromUri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheState status);

	void setStatus(String fromUri, CacheItem.CacheState status);

	void setFilePath(String fromUri, String filePath);

	void setCompleted(String fromUri, boolean isCompleted);

	boolean contains(String fromUri);

	boolean isCached(String fromUri);

	CacheItem.CacheState getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String createFilePath(String fromUri);
}
