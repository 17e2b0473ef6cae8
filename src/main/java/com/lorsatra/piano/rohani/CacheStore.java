/*
 * Every method is keyed by URI. In AudioCacheMap the setters create the item on first use, and the
 * getters answer for an unknown URI as they would for an empty CacheItem.
 */
package com.lorsatra.piano.rohani;

/**
 * The state of the audio cache, one CacheItem for each URI it holds.
 */
public interface CacheStore {
	/**
	 * Never null in AudioCacheMap; an unknown URI gives a new empty item.
	 */
	CacheItem getItem(String fromUrl);
	/** The cache folder. Named apart from Context.getCacheDir, which the service inherits. */
	String getCacheDirPath();
	void setListener(StatusListener listener);
	void setProgress(String fromUrl, int progress);
	void updateItem(String fromUrl, int progress, CacheItem.Status status);
	void setStatus(String fromUrl, CacheItem.Status status);
	void setPath(String fromUrl, String toPath);
	void setDownloaded(String fromUrl, boolean value);
	/** Whether the store holds an item for the URI. */
	boolean contains(String fromUrl);
	/** Whether the store holds a downloaded item for the URI. */
	boolean hasItem(String fromUrl);
	CacheItem.Status getStatus(String fromUrl);
	String getFilePath(String fromUrl);
	String getFileName(String fromUrl);
	/** The path in the cache folder that a download of the URI is written to. */
	String getTempPath(String fromUrl);
}
