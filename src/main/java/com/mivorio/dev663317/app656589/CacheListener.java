/*
 * AudioCacheMap.setStatus calls it with the source URI and the new state.
 */
package com.mivorio.dev663317.app656589;

public interface CacheListener {
	void onStatusChanged(String fileName, CacheItem.CacheState status);
}
