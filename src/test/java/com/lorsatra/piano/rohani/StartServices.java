/*
 * Not a real test: it starts the app's services as Android would, so the output can be read by
 * hand. The audio cache is started, sent one download per URL from the "urls" system property, and
 * each resulting file path is printed. Then a playlist is expanded, saved, loaded back and its
 * broadcasts printed.
 */
package com.lorsatra.piano.rohani;

import static com.lorsatra.piano.rohani.Host.P;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * Starts the app's services as Android would, for a person trying the app, with Robolectric as
 * the host (see README): mvn test -Dtest=StartServices -Durls=URL,URL
 * The plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServices {
	@Test
	public void start() throws Exception {
		// One controller is reused for every later command, so all downloads reach the same
		// service instance.
		final ServiceController<AudioCacheService> cache =
			Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
		// With no property set, splitting the empty default gives one empty element, so one
		// download with an empty URL is still sent.
		final String[] urls = System.getProperty("urls", "").split(",");
		for(int i = 0; i < urls.length; i++) {
			// Start ids 2, 3 and so on follow the 1 used by the start command.
			cache.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", urls[i])).startCommand(0, i + 2);
			// Runs whatever services the download started before the next URL is sent.
			Host.runStartedServices();
		}
		print("AudioCache.broadcast.");
		for(String url : urls) {
			final String path = cache.get().getFilePath(url);
			System.out.println(url + " -> " + path + (new File(path).isFile() ? " (file exists)" : " (no file)"));
		}

		// Expanding needs a current playlist, so a minimal one is set first.
		Audio278356_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("start", "Start").build());
		Host.run(PlaylistManagerTest.expand()
			.putExtra(Audio278356_PlaylistManager.PLAYLIST_MANAGER_FILENAME_EXTRA, "playlist.dat")
			.putExtra(Audio278356_PlaylistManager.PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, true));
		Host.run(PlaylistManagerTest.load("playlist.dat"));
		print("Audio278356.PlaylistManager.broadcast.");
	}

	private static void print(final String prefix) {
		for(Intent intent : Host.broadcasts(prefix)) {
			// Strips the package prefix and prints the extras bundle, for reading by hand.
			System.out.println(intent.getAction().substring(P.length()) + " " + intent.getExtras());
		}
	}
}
