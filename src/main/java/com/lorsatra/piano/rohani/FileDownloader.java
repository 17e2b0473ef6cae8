/*
 * Runs one download at a time on the IntentService worker thread. onHandleIntent first copies
 * FROM_URI, TO_PATH and AUTOPLAY into a reply intent, so every result carries them. download()
 * returns the result name, and any IOException becomes ERROR with the exception text. onDestroy
 * raises the volatile cancelled flag, which the copy loop checks before each read.
 */
package com.lorsatra.piano.rohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into the file TO_PATH, asking with the ACCEPT_HEADER given and
 * refusing answers of the UNACCEPTABLE_MIME_TYPES. It broadcasts FileDownloader.broadcast.DOWNLOADING
 * once the answer is accepted, then DOWNLOADED, CANCELLED when the service is stopped part-way, or
 * ERROR with ERROR_MESSAGE. Each carries FROM_URI, TO_PATH and AUTOPLAY.
 */
public class FileDownloader extends IntentService {
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final Intent sIntent = new Intent();
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.FROM_URI", intent.getStringExtra("com.lorsatra.piano.rohani.extra.FROM_URI"));
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.TO_PATH", intent.getStringExtra("com.lorsatra.piano.rohani.extra.TO_PATH"));
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.AUTOPLAY", intent.getBooleanExtra("com.lorsatra.piano.rohani.extra.AUTOPLAY", false));
		String result;
		try {
			result = download(intent, sIntent);
		} catch(IOException e) {
			sIntent.putExtra("com.lorsatra.piano.rohani.extra.ERROR_MESSAGE", e.toString());
			result = "ERROR";
		}
		sIntent.setAction("com.lorsatra.piano.rohani.FileDownloader.broadcast." + result);
		sendBroadcast(sIntent);
	}

	/**
	 * Returns DOWNLOADED or CANCELLED; a file left incomplete is removed.
	 */
	private String download(final Intent intent, final Intent sIntent) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection)new URL(intent.getStringExtra("com.lorsatra.piano.rohani.extra.FROM_URI")).openConnection();
		try {
			final String accept = intent.getStringExtra("com.lorsatra.piano.rohani.extra.ACCEPT_HEADER");
			if(accept != null) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any code but 200 fails, e.g. a 404 gives "HTTP 404" followed by the server's reason
			// phrase.
			if(code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

			final String type = connection.getContentType();
			final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.lorsatra.piano.rohani.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters and case are dropped before the lookup, so "text/html; charset=utf-8" is
			// checked as "text/html"; list entries must be lower-case bare types.
			if(type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable MIME type " + type);
			}
			// A copy of the reply, so the extras already in it go along while the reply's own
			// action is left for the final result.
			sendBroadcast(new Intent(sIntent).setAction("com.lorsatra.piano.rohani.FileDownloader.broadcast.DOWNLOADING"));

			final File file = new File(intent.getStringExtra("com.lorsatra.piano.rohani.extra.TO_PATH"));
			boolean done = false;
			// Opening the FileOutputStream creates or empties TO_PATH, so from here a failure or a
			// stop removes whatever was at that path.
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				for(int n; !cancelled && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
				// Gives false if the stop came during the last read, even when the whole body
				// arrived.
				done = !cancelled;
			} finally {
				if(!done) file.delete();
			}
			return done ? "DOWNLOADED" : "CANCELLED";
		} finally {
			connection.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
