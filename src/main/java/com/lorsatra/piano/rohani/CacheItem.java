/*
 * A plain mutable record, stored with Java serialization inside saved cache maps and parcels.
 */
package com.lorsatra.piano.rohani;

import java.io.Serializable;

/**
 * The state of one cached URI: where its file lies, whether it is downloaded, its status and its
 * download progress.
 */
public class CacheItem implements Serializable {
	/**
	 * Fixed, so files saved earlier can still be read while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	public Status status = Status.NONE;
	public String path = "";
	public boolean downloaded;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
