/*
 * Runs on the IntentService worker thread, one request at a time: it opens the named app file,
 * reads one serialized HashMap, wraps it in a new AudioCacheMap and broadcasts the result.
 * onDestroy runs on the main thread and raises the cancelled flag. The worker checks that flag
 * only after the read has ended.
 */
package com.lorsatra.piano.rohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads a cache map that AudioCacheSaver wrote to an app file. It broadcasts
 * AudioCacheLoader.broadcast.LOADED with the map in AUDIO_CACHE, ERROR when the file is missing or
 * unreadable, or CANCELLED when the service is stopped while it reads. Each carries FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
		final Intent sIntent = new Intent();
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.FILENAME", fileName);
		// Stays ERROR unless both the read and the cast succeed; any exception is caught below,
		// including a file that holds some other object type.
		String result = "ERROR";
		try(ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(fileName)))) {
			final AudioCacheMap map = new AudioCacheMap();
			map.items = (HashMap<String, CacheItem>)in.readObject();
			sIntent.putExtra("com.lorsatra.piano.rohani.extra.AUDIO_CACHE", map);
			result = "LOADED";
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Checked after the read, so a stop during it turns either LOADED or ERROR into CANCELLED.
		if(cancelled) result = "CANCELLED";
		sIntent.setAction("com.lorsatra.piano.rohani.AudioCacheLoader.broadcast." + result);
		sendBroadcast(sIntent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
