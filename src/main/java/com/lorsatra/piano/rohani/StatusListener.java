/*
 * AudioCacheMap.setStatus calls it after the item's status is stored.
 */
package com.lorsatra.piano.rohani;

/**
 * Told of each status change of a cached item.
 */
public interface StatusListener {
	void setStatus(String uri, CacheItem.Status status);
}
