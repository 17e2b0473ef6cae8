/*
 * On the IntentService worker thread, takes the AudioCacheMap parcelled in the request and
 * serializes its items HashMap, not the map itself, into a private app file. That is the form
 * AudioCacheLoader reads back. The result is broadcast only after the write ends, and a stop
 * raised by onDestroy in the meantime turns it into CANCELLED.
 */
package com.lorsatra.piano.rohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map given in AUDIO_CACHE to the app file FILENAME. It broadcasts
 * AudioCacheSaver.broadcast.SAVED, ERROR when the file can't be written, or CANCELLED when the
 * service is stopped while it writes. Each carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.lorsatra.piano.rohani.extra.AUDIO_CACHE");
		String result = "ERROR";
		// MODE_PRIVATE replaces any file of that name; any exception here, including a missing
		// AUDIO_CACHE extra, leaves the result at ERROR.
		try(ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
			out.writeObject(map.items);
			result = "SAVED";
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(cancelled) result = "CANCELLED";
		final Intent sIntent = new Intent("com.lorsatra.piano.rohani.AudioCacheSaver.broadcast." + result);
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.FILENAME", fileName);
		sendBroadcast(sIntent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
