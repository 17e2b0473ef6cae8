package com.lorsatra.piano.rohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.lorsatra.piano.rohani.Playlist.PlaylistExpander;
import com.lorsatra.piano.rohani.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. Helper methods are provided for
 * loading a playlist from file, expanding a playlist into a track list and
 * saving the playlist to a file.
 * <p/>
 * 1) If any playlist file activity fails, whether load, save or expand, you'll
 * receive a broadcast intent called
 * PlaylistManager.broadcast.ERROR
 * The extras sent with this broadcast are: STATUS, FILENAME, PLAYLIST_ID.
 * <p/>
 * 2) If PlaylistManager.action.LOAD fails, you'll receive a broadcast intent
 * called
 * PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * The extras sent with this broadcast are: STATUS, FILENAME.
 * <p/>
 * 3) If PlaylistManager.action.LOAD ok, you'll receive a
 * broadcast intent called
 * PlaylistManager.broadcast.PLAYLIST_LOADED
 * The extras sent with this broadcast are: FILENAME.
 * <p/>
 * 4) If PlaylistManager.action.EXPAND ok, you'll receive a broadcast intent
 * called
 * PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * The extras sent with this broadcast are: PLAYLIST_ID.
 * <p/>
 * 5) If PlaylistManager.action.SAVE ok, you'll receive a broadcast intent
 * called
 * PlaylistManager.broadcast.PLAYLIST_SAVED
 * The extras sent with this broadcast are: FILENAME.
 * <p/>
 * 6) If PlaylistManager.action.EXPAND ok, you'll receive a broadcast intent
 * called
 * PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * If SAVE_AFTER_EXPANDING extra is set true, a playlist save will take place
 * after the playlist is successfully expanded. If the save fails it will
 * generate a
 * PlaylistManager.broadcast.ERROR broadcast intent. If the save succeeds then the
 * PlaylistManager.broadcast.PLAYLIST_EXPANDED intent generated above will be
 * immediately followed by a
 * PlaylistManager.broadcast.PLAYLIST_SAVED
 * The extras sent with this broadcast are: FILENAME.
 */
public class Audio278356_PlaylistManager extends IntentService {
  // Broadcast that the playlist loaded ok
  public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  // Broadcast that the playlist expanded ok
  public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  // Broadcast that the playlist saved ok
  public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // Broadcast that the playlist could not be loaded, saved or expanded
  public static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager.broadcast.ERROR";

  /* Intent extras */
  public static final String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA =
    "com.lorsatra.piano.rohani.PlaylistManager.extra.PLAYLIST_ID";
  public static final String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA =
    "com.lorsatra.piano.rohani.PlaylistManager.extra.FILES_RES_ID";
  public static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA =
    "com.lorsatra.piano.rohani.PlaylistManager.extra.TITLES_RES_ID";
  public static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA =
    "com.lorsatra.piano.rohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA =
    "com.lorsatra.piano.rohani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String PLAYLIST_MANAGER_FILENAME_EXTRA =
    "com.lorsatra.piano.rohani.PlaylistManager.extra.FILENAME";
  public static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA =
    "com.lorsatra.piano.rohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA =
    "com.lorsatra.piano.rohani.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String PLAYLIST_MANAGER_STATUS_EXTRA =
    "com.lorsatra.piano.rohani.PlaylistManager.extra.STATUS";

  /* Intent actions */
  // Save the current playlist to a file specified in the FILENAME extra
  public static final String PLAYLIST_MANAGER_ACTION_SAVE =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager.action.SAVE";
  // Expand the current playlist, generating a complete list of tracks
  public static final String PLAYLIST_MANAGER_ACTION_EXPAND =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager.action.EXPAND";
  // Load the playlist from filename specified in the FILENAME extra.
  public static final String PLAYLIST_MANAGER_ACTION_LOAD =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager.action.LOAD";
  // Cancel any playlist activity
  public static final String PLAYLIST_MANAGER_ACTION_CANCEL =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager.action.CANCEL";

  /*
   * Status and other package-wide private propert(ies) that must be preserved
   * between instantiations
   */
  private static final String PREFERENCES_KEY =
    "com.lorsatra.piano.rohani.Audio278356.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  // Package-wide property. Instance members are for internal use only.
  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the service's worker thread. A CANCEL must be seen by work that is
   * already running.
   */
  private volatile PlaylistFile playlistFile;
  private volatile PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This flag is only ever set to true. Any LOAD or EXPAND that this instance handles after a
   * CANCEL therefore reports cancellation.
   */
  private volatile boolean cancelled;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * A file older than maxAgeMillis is stale, and zero or less turns the age
   * check off. Returns null when the load fails, is cancelled, hits a FAILED file or finds a
   * stale file.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist playlist = null;
    playlistFile = new PlaylistFile();

    if (playlistFile != null) {
      try {
        // The time is read before the load starts, so time spent reading the file is not counted
        // in its age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isCancelled() == false && playlistFile.state != PlaylistFile.FileState.FAILED) {
          // Example: a max age of 86400000 ms (one day) and a file written 90000000 ms ago is
          // STALE. A file timestamp in the future gives a negative age, which is also STALE.
          final long age = now - playlistFile.timestamp;
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Status lives in SharedPreferences so callers holding any context can query it, even when no
   * instance of this service exists.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {

    PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(STATUS_KEY) == true) {
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name.
        retVal =
          PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return retVal;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * This updates both the in-memory status, which broadcasts read, and the persisted status, which
   * the static query helpers read.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {

        editor.putString(STATUS_KEY, status.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows it.
        editor.commit();
      }
    }
  }

  /**
   * STATUS is taken from this.status, so callers call setStatus before this method. Null filename
   * or id extras are left out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
    if (filename != null)
      intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
    if (playlistId != null)
      intent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlistId);
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  public Audio278356_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio278356_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Unless the service status is SAVING, a load or save still in progress is marked CANCELLED. A
    // pending or running expansion is cancelled either way.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null &&
        (playlistFile.state == PlaylistFile.FileState.LOADING || playlistFile.state == PlaylistFile.FileState.SAVING))
        playlistFile.state = PlaylistFile.FileState.CANCELLED;
    }
    if (playlistExpander != null &&
      (playlistExpander.state == PlaylistExpander.ExpandState.PENDING
      || playlistExpander.state == PlaylistExpander.ExpandState.EXPANDING)) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {

        Playlist playlist = null;
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
        // If the extra is absent, playlists older than one day count as stale.
        final long maxAgeMillis =
          intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the result, so a cancelled load never broadcasts
          // NOT_LOADED or LOADED.
          if (cancelled == true || (playlistFile != null && playlistFile.isCancelled() == true)
            || (playlistExpander != null && playlistExpander.isCancelled() == true)) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
            notLoadedIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
            sendBroadcast(notLoadedIntent);
          } else if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published before the broadcast, so receivers calling
            // getCurrentPlaylist already see it.
            currentPlaylist = playlist;
            loadedIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
            sendBroadcast(loadedIntent);
          }
        }
      } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {

        Playlist playlist = null;
        setStatus(PlaylistStatus.EXPANDING);
        // The local copy keeps the expansion working on one playlist even if setCurrentPlaylist
        // runs meanwhile.
        Playlist parentPlaylist = currentPlaylist;
        if (parentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String parentPlaylistId = parentPlaylist.id;
          // All four res-id extras are required. A missing one defaults to 0, which is not a valid
          // resource id for getStringArray.
          final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
          final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
          final int descriptionsResId =
            intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
          final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
          final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
          // The save runs only when the flag is true and the filename is not empty. A null
          // filename passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveFileAfterExpanding =
            ("".equals(filename) == false)
            && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);

          if (cancelled == false && parentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
              if (playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Shuffle, repeat, track and position are copied so the expanded playlist resumes
                // playback where the parent was.
                playlistExpander.shuffle = parentPlaylist.shuffle;
                playlistExpander.currentTrack = parentPlaylist.currentTrack;
                playlistExpander.repeat = parentPlaylist.repeat;
                playlistExpander.currentPosition = parentPlaylist.currentPosition;
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation wins over the result: a cancelled expansion reports CANCELLED_EXPANDING
          // even if build() returned a playlist.
          if (cancelled == true || ((playlistExpander != null) && (playlistExpander.isCancelled() == true))) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, parentPlaylistId);
          } else if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, parentPlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlist.id);
            sendBroadcast(expandedIntent);

            // The save follows the EXPANDED broadcast, so SAVED or ERROR always arrives after
            // PLAYLIST_EXPANDED.
            if (saveFileAfterExpanding == true) {
              savePlaylist(playlist, filename);
            }
          }
        }
      } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
        savePlaylist(Audio278356_PlaylistManager.getCurrentPlaylist(), filename);
      } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Writes the playlist to an app-private file. It ends with exactly one broadcast, either SAVED
   * or ERROR.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // SAVING is set again here because EXPAND calls this method directly, without the status the
      // SAVE action sets.
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new PlaylistFile(playlist);
      try {
        if (playlistFile != null) {
          DataOutputStream dataOutputStream = null;
          playlistFile.state = PlaylistFile.FileState.SAVING;
          try {
            // MODE_PRIVATE replaces any existing file of this name in the app's private storage.
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
              MODE_PRIVATE)));
            playlistFile.write(dataOutputStream);
            playlistFile.state = PlaylistFile.FileState.SAVED;
          } catch (IOException e) {
            playlistFile.state = PlaylistFile.FileState.FAILED;
            // The exception is rethrown so the outer catch sets ERROR_SAVING and broadcasts the
            // error.
            throw e;
          } finally {
            if (dataOutputStream != null) {
              // An IOException from flush or close also reaches the outer catch, even after the
              // state was set to SAVED. The stream is closed even when flush fails.
              try {
                dataOutputStream.flush();
              } finally {
                dataOutputStream.close();
              }
            }
          }
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
          sendBroadcast(intent);
        }
        // Returning here skips the error reporting below, which only a caught IOException reaches.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
