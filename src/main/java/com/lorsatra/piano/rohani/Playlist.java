/*
 * Holds a playlist and two helpers around it. PlaylistFile writes a playlist to an app file as a
 * fixed sequence of Data stream fields, with the writing time first, and reads it back.
 * PlaylistExpander adds tracks from parallel arrays and then builds a new Playlist. Both helpers
 * carry a volatile state that another thread may set to CANCELLED, and both check it only between
 * steps.
 */
package com.lorsatra.piano.rohani;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist: its id and title, how it plays (shuffle, repeat, current track and position in it)
 * and its tracks. PlaylistFile stores one in an app file; PlaylistExpander builds one from the
 * app's track arrays.
 */
public class Playlist {

  /** One track of a playlist. */
  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  public final String id;
  public final String title;
  public boolean shuffle;
  public boolean repeat;
  public int currentTrack;
  public int currentPosition;
  public final ArrayList<Track> tracks;

  private Playlist(String id, String title, ArrayList<Track> tracks) {
    this.id = id;
    this.title = title;
    this.tracks = tracks;
  }

  /** The playlist that the file has loaded. */
  public Playlist(PlaylistFile file, Context context) {
    // Shares the file's track list instead of copying it, so later changes show in both; the file
    // must have been loaded or built with a playlist.
    this(file.playlist.id, file.playlist.title, file.playlist.tracks);
    shuffle = file.playlist.shuffle;
    repeat = file.playlist.repeat;
    currentTrack = file.playlist.currentTrack;
    currentPosition = file.playlist.currentPosition;
  }

  /**
   * A playlist in an app file, with the time it was written. The state can be set to CANCELLED
   * from another thread while the file loads.
   */
  public static class PlaylistFile {
    public enum FileState { NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

    public volatile FileState state = FileState.NONE;
    public long timestamp;
    /**
     * Null until load runs or the one-argument constructor sets it, and write needs it set.
     */
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    /**
     * Reads what write stored. Throws FileNotFoundException when there is no such file and
     * IOException when it is damaged.
     */
    public void load(Context context, String filename) throws IOException {
      state = FileState.LOADING;
      // The reads follow write's order field by field, so a file written in another order or cut
      // short throws, at the end of the data an EOFException.
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
        timestamp = in.readLong();
        playlist = new Playlist(in.readUTF(), in.readUTF(), new ArrayList<Track>());
        playlist.shuffle = in.readBoolean();
        playlist.repeat = in.readBoolean();
        playlist.currentTrack = in.readInt();
        playlist.currentPosition = in.readInt();
        // A count of zero or less adds no tracks.
        for (int count = in.readInt(); count > 0; count--) {
          playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
      }
      // Keeps a CANCELLED that another thread set during the read instead of turning it into
      // LOADED.
      if (state == FileState.LOADING)
        state = FileState.LOADED;
    }

    /** Stores the playlist with the time of writing. */
    public void write(DataOutputStream out) throws IOException {
      // Taken at write time and kept in the object as well as written to the stream.
      timestamp = System.currentTimeMillis();
      out.writeLong(timestamp);
      out.writeUTF(playlist.id);
      out.writeUTF(playlist.title);
      out.writeBoolean(playlist.shuffle);
      out.writeBoolean(playlist.repeat);
      out.writeInt(playlist.currentTrack);
      out.writeInt(playlist.currentPosition);
      // The count goes before the tracks so that load knows how many to read; each writeUTF string
      // is limited to 65535 encoded bytes.
      out.writeInt(playlist.tracks.size());
      for (Track track : playlist.tracks) {
        out.writeUTF(track.file);
        out.writeUTF(track.title);
        out.writeUTF(track.description);
        out.writeUTF(track.type);
      }
    }
  }

  /**
   * Builds a playlist's complete track list from the app's arrays, one item a track in each.
   */
  public static class PlaylistExpander {
    public enum ExpandState { PENDING, EXPANDING, EXPANDED, CANCELLED }

    public volatile ExpandState state = ExpandState.PENDING;
    public boolean shuffle;
    public boolean repeat;
    public int currentTrack;
    public int currentPosition;
    private final String id;
    private final String title;
    private final ArrayList<Track> tracks = new ArrayList<Track>();
    private volatile boolean cancelled;

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public void cancel() {
      cancelled = true;
      state = ExpandState.CANCELLED;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      state = ExpandState.EXPANDING;
      // Checked before each track, so a cancel keeps the tracks added so far; e.g. cancelling
      // after the first of three files leaves one track and state CANCELLED. The other arrays must
      // be at least as long as files.
      for (int i = 0; i < files.length && !cancelled; i++) {
        tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      state = cancelled ? ExpandState.CANCELLED : ExpandState.EXPANDED;
      // Returns itself so build can be chained, and a second expand appends to the same list.
      return this;
    }

    public Playlist build() {
      // Copies the tracks, so the built playlist does not change when expand adds more later.
      Playlist playlist = new Playlist(id, title, new ArrayList<Track>(tracks));
      playlist.shuffle = shuffle;
      playlist.repeat = repeat;
      playlist.currentTrack = currentTrack;
      playlist.currentPosition = currentPosition;
      return playlist;
    }
  }
}
