/*
 * Robolectric tests that drive Audio278356_PlaylistManager with expand, save, load and cancel
 * intents and check the broadcasts it sends, its static current playlist and the files it writes.
 * Each test starts from a playlist installed by setUp, runs the service through Host.run until it
 * stops itself, and compares the accumulated broadcast actions against an expected sequence. State
 * passes between steps only through the static current playlist, files in the app's private
 * storage and the manager's SharedPreferences, which is why tests clear the playlist to prove that
 * a load really came from disk.
 */
package com.lorsatra.piano.rohani;

import static com.lorsatra.piano.rohani.Audio278356_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  @Before
  public void setUp() {
    // The id "p1" and the settings below are what later asserts look for, to tell this playlist
    // from one that was loaded or expanded.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Piano");
    expander.shuffle = true;
    expander.currentTrack = 2;
    expander.currentPosition = 1500;
    // Expanding and saving need a current playlist; the tests that check the failure case clear it
    // first.
    setCurrentPlaylist(expander.build());
  }

  private static Intent intent(String action) {
    return new Intent(Host.app(), Audio278356_PlaylistManager.class).setAction(action);
  }

  /**
   * Passes four resource array ids; the asserts show they yield three tracks. A filename is
   * optional and is added by the caller. StartServices reuses this builder.
   */
  static Intent expand() {
    return intent(PLAYLIST_MANAGER_ACTION_EXPAND)
      .putExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, R.array.playlist_files)
      .putExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, R.array.playlist_titles)
      .putExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, R.array.playlist_descriptions)
      .putExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, R.array.playlist_track_types);
  }

  static Intent load(String filename) {
    return intent(PLAYLIST_MANAGER_ACTION_LOAD).putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
  }

  /** The actions of the manager's broadcasts so far, without the common prefix. */
  private static List<String> sent() {
    // Keeps the text after the last dot, plus the status extra when present. For example, the
    // action ending in "PLAYLIST_NOT_LOADED" with status "STALE" becomes "PLAYLIST_NOT_LOADED
    // STALE".
    return Host.broadcasts("Audio278356.PlaylistManager.broadcast.").stream()
      .map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
        + (i.hasExtra(PLAYLIST_MANAGER_STATUS_EXTRA) ? " " + i.getStringExtra(PLAYLIST_MANAGER_STATUS_EXTRA) : ""))
      .collect(Collectors.toList());
  }

  @Test
  public void expandBuildsTheTrackListFromTheArrays() throws Exception {
    // A filename without the save-after-expanding flag does not save, so only the expand broadcast
    // is expected.
    Host.run(expand().putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, "list.dat"));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), sent());
    Playlist playlist = getCurrentPlaylist();
    assertEquals("p1", Host.last("Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
      .getStringExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA));
    assertEquals(3, playlist.tracks.size());
    Playlist.Track track = playlist.tracks.get(1);
    assertEquals(Arrays.asList("track2.mp3", "Track 2", "Second track", "audio"),
      Arrays.asList(track.file, track.title, track.description, track.type));
    // Shuffle, current track and position come from the playlist set up earlier and survive
    // expanding.
    assertTrue(playlist.shuffle);
    assertEquals(2, playlist.currentTrack);
    assertEquals(1500, playlist.currentPosition);
  }

  @Test
  public void saveWritesTheCurrentPlaylist() throws Exception {
    Host.run(intent(PLAYLIST_MANAGER_ACTION_SAVE).putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, "list.dat"));
    assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent());
    // A non-zero length shows only that something was written; the round-trip test checks the
    // content.
    assertTrue(Host.app().getFileStreamPath("list.dat").length() > 0);
  }

  @Test
  public void expandedAndSavedPlaylistLoadsInANewInstance() throws Exception {
    Host.run(expand().putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, "list.dat")
      .putExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, true));
    Playlist saved = getCurrentPlaylist();
    // Clearing the playlist means the fields checked below can only come from the file.
    setCurrentPlaylist(null);
    Host.run(load("list.dat"));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent());
    Playlist loaded = getCurrentPlaylist();
    // Repeat is false because setUp never sets it.
    assertEquals(Arrays.asList("p1", "Piano", true, false, 2, 1500, 3),
      Arrays.asList(loaded.id, loaded.title, loaded.shuffle, loaded.repeat, loaded.currentTrack,
        loaded.currentPosition, loaded.tracks.size()));
    for (int i = 0; i < 3; i++) {
      assertEquals(saved.tracks.get(i).file, loaded.tracks.get(i).file);
      assertEquals(saved.tracks.get(i).description, loaded.tracks.get(i).description);
    }
  }

  @Test
  public void loadRefusesStaleAndFutureFilesUnlessMaxAgeIsZero() throws Exception {
    Host.run(intent(PLAYLIST_MANAGER_ACTION_SAVE).putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, "list.dat"));
    setCurrentPlaylist(null);
    // The test treats the file's leading long as the save time and rewrites it in place, leaving
    // the rest untouched.
    try (RandomAccessFile file = new RandomAccessFile(Host.app().getFileStreamPath("list.dat"), "rw")) {
      long written = file.readLong();
      file.seek(0);
      // Two days old: the default maximum age refuses it as STALE.
      file.writeLong(written - 2 * DateUtils.DAY_IN_MILLIS);
      Host.run(load("list.dat"));
      file.seek(0);
      // One day in the future is also refused as STALE.
      file.writeLong(written + DateUtils.DAY_IN_MILLIS);
      Host.run(load("list.dat"));
      // A maximum age of zero turns the check off, so the same future-dated file loads.
      Host.run(load("list.dat").putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA, 0L));
    }
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE",
      "PLAYLIST_LOADED"), sent());
    // The playlist was cleared before loading, so id "p1" proves the third load succeeded.
    assertEquals("p1", getCurrentPlaylist().id);
  }

  @Test
  public void loadOfMissingDamagedOrUnnamedFileFails() throws Exception {
    try (FileOutputStream out = Host.app().openFileOutput("damaged.dat", 0)) {
      // Three bytes are too short to read back as a playlist, which gives ERROR_LOADING rather
      // than NOT_FOUND.
      out.write(new byte[] { 1, 2, 3 });
    }
    Host.run(load("none.dat"));
    Host.run(load("damaged.dat"));
    // An empty filename is reported on the ERROR action, not as PLAYLIST_NOT_LOADED.
    Host.run(load(""));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING",
      "ERROR ERROR_LOADING"), sent());
    // Failed loads leave the current playlist from setUp in place.
    assertEquals("p1", getCurrentPlaylist().id);
  }

  @Test
  public void expandWithoutPlaylistAndSaveWithoutNameGiveError() throws Exception {
    // Saving fails without a filename even though a playlist is set. The later save fails for the
    // opposite reason, a name but no playlist, and creates no file.
    Host.run(intent(PLAYLIST_MANAGER_ACTION_SAVE));
    setCurrentPlaylist(null);
    Host.run(expand());
    Host.run(intent(PLAYLIST_MANAGER_ACTION_SAVE).putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, "list.dat"));
    assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), sent());
    assertFalse(Host.app().getFileStreamPath("list.dat").exists());
  }

  @Test
  public void loadAndExpandAfterCancelReportCancelled() throws Exception {
    // Saving first gives the load a valid file, so cancellation is the only reason it can fail.
    Host.run(intent(PLAYLIST_MANAGER_ACTION_SAVE).putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, "list.dat"));
    // Built directly instead of through Host.run, so all three commands reach one instance, with
    // start ids 1 to 3, before its worker finishes.
    ServiceController<Audio278356_PlaylistManager> manager =
      Robolectric.buildService(Audio278356_PlaylistManager.class).create();
    manager.withIntent(intent(PLAYLIST_MANAGER_ACTION_CANCEL)).startCommand(0, 1);
    manager.withIntent(load("list.dat")).startCommand(0, 2);
    manager.withIntent(expand()).startCommand(0, 3);
    // The worker thread stops itself with the id of each intent it has handled
    Host.await(() -> shadowOf(manager.get()).getStopSelfId() == 3);
    manager.destroy();
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), sent());
    // The error broadcast carries the id of the current playlist, still "p1" from setUp.
    assertEquals("p1", Host.last("Audio278356.PlaylistManager.broadcast.ERROR")
      .getStringExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA));
  }

  @Test
  public void statusIsReadFromAnyContext() throws Exception {
    // Before any command has run, there is no stored status.
    assertEquals(PlaylistStatus.UNKNOWN, readStatus(Host.app()));
    Host.run(expand());
    assertEquals(PlaylistStatus.EXPANDED, readStatus(Host.app()));
    // Once expanding has finished, none of the in-progress checks hold.
    assertFalse(isExpanding(Host.app()) || isLoadingOrExpanding(Host.app()) || isSavingOrExpanding(Host.app()));
    // Writing the status straight into the manager's preferences shows readStatus reads them
    // through any Context. commit() is synchronous, so the next line sees the value.
    Host.app().getSharedPreferences("com.lorsatra.piano.rohani.Audio278356.PlaylistManager", 0).edit()
      .putString("STATUS", "EXPANDING").commit();
    assertTrue(isExpanding(Host.app()) && isLoadingOrExpanding(Host.app()) && isSavingOrExpanding(Host.app()));
  }
}
