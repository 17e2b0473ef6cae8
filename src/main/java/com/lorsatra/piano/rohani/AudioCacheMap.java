/*
 * Keeps one mutable CacheItem for each URI in a HashMap. Setters go through item(), which adds an
 * entry on first use. Getters go through getItem(), which hands back a fresh empty item without
 * storing it, so reading never makes contains() true. Only setStatus tells the listener, and
 * parcelling and the cache services carry only the items map, so a copy arrives with no listener.
 */
package com.lorsatra.piano.rohani;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * The CacheStore that holds the items, keyed by URI. It travels in intent extras as a Parcelable,
 * and its items are what AudioCacheSaver writes and AudioCacheLoader reads.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-private so that AudioCacheLoader, AudioCacheSaver and CREATOR can read or replace
	 * the whole map directly.
	 */
	HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() { }

	/** Gives the item of the URI, adding an empty one first when the map does not hold it. */
	private CacheItem item(final String fromUrl) {
		CacheItem item = items.get(fromUrl);
		if(item == null) {
			item = CacheItem.empty();
			items.put(fromUrl, item);
		}
		return item;
	}

	@Override
	public final CacheItem getItem(final String fromUrl) {
		final CacheItem item = items.get(fromUrl);
		// The empty item is not stored, so changing it has no effect on the map.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Android sets java.io.tmpdir to the app's cache folder, so the folder is found without a
	 * Context.
	 */
	@Override
	public final String getCacheDirPath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public final void setListener(final StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String fromUrl, final int progress) {
		item(fromUrl).progress = progress;
	}

	@Override
	public final void updateItem(final String fromUrl, final int progress, final CacheItem.Status status) {
		setProgress(fromUrl, progress);
		// Progress is set before status, so a listener told of the status already sees the new
		// progress.
		setStatus(fromUrl, status);
	}

	@Override
	public final void setStatus(final String fromUrl, final CacheItem.Status status) {
		item(fromUrl).status = status;
		// Called after the item is updated, so the listener can read the new status back from the
		// map.
		if(listener != null) listener.setStatus(fromUrl, status);
	}

	@Override
	public final void setPath(final String fromUrl, final String toPath) {
		item(fromUrl).path = toPath;
	}

	@Override
	public final void setDownloaded(final String fromUrl, final boolean value) {
		item(fromUrl).downloaded = value;
	}

	@Override
	public final boolean contains(final String fromUrl) {
		return items.containsKey(fromUrl);
	}

	@Override
	public final boolean hasItem(final String fromUrl) {
		// Goes by the downloaded flag, not by status or path, so an item can hold a path and a
		// status and still report false.
		return getItem(fromUrl).downloaded;
	}

	@Override
	public final CacheItem.Status getStatus(final String fromUrl) {
		return getItem(fromUrl).status;
	}

	@Override
	public final String getFilePath(final String fromUrl) {
		return getItem(fromUrl).path;
	}

	@Override
	public final String getFileName(final String fromUrl) {
		// An item with no path gives an empty name, since the default path is the empty string.
		return new File(getFilePath(fromUrl)).getName();
	}

	/** A name made from the whole URI, so that two URIs never share a file. */
	@Override
	public final String getTempPath(final String fromUrl) {
		// Name-based UUIDs come from an MD5 hash of the bytes, so the same URI gives the same file
		// name on every run.
		final String name = UUID.nameUUIDFromBytes(fromUrl.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getCacheDirPath(), name).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The listener is not written, and CREATOR reads back only the items.
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			map.items = (HashMap<String, CacheItem>)in.readSerializable();
			return map;
		}

		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
