/*
 * Holds a playlist and moves it between memory and a private app file. PlaylistFile writes a
 * timestamp, id, name, four string maps and the tracks with DataOutputStream, and load reads them
 * back in exactly that order into a new Playlist, so any change to one side must be made to the
 * other. PlaylistExpander instead builds the tracks from four parallel string arrays. Both load
 * and expand check a volatile state between tracks, so another thread can stop them early, which
 * leaves only the tracks read so far.
 */
package com.Dravodex.Adam.Songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id, name, four string maps carried along with it, and its tracks.
 */
final class Playlist {
    final String id;
    final String name;
    final Map<String, String> attributes;
    final Map<String, String> metadata;
    final Map<String, String> properties;
    final Map<String, String> extras;
    final List<AudioItem> tracks;

    /**
     * Stores the given maps and list as they are, without copying, so the Playlist shares them
     * with whatever passed them in.
     */
    private Playlist(String id, String name, Map<String, String> attributes, Map<String, String> metadata,
            Map<String, String> properties, Map<String, String> extras, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.attributes = attributes;
        this.metadata = metadata;
        this.properties = properties;
        this.extras = extras;
        this.tracks = tracks;
    }

    /**
     * @param file a playlist file that has loaded
     * @param context the caller's context
     */
    Playlist(PlaylistFile file, Context context) {
        // Shares the file's maps and track list; the file must hold a playlist, from load or from
        // its saving constructor, or file.playlist is null and this throws NullPointerException.
        this(file.playlist.id, file.playlist.name, file.playlist.attributes, file.playlist.metadata,
                file.playlist.properties, file.playlist.extras, file.playlist.tracks);
    }

    /**
     * The playlist's file in the application's private storage. All fields are written with a
     * {@link DataOutputStream} and read back in the same order.
     */
    static final class PlaylistFile {
        enum PlaylistFileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set by other threads to cancel a load */
        volatile PlaylistFileState state;
        /** When the playlist was saved */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            // The state is set to LOADING unconditionally, so a CANCELLED set before this call is
            // overwritten.
            state = PlaylistFileState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                String id = in.readUTF();
                String name = in.readUTF();
                Map<String, String> attributes = readMap(in);
                Map<String, String> metadata = readMap(in);
                Map<String, String> properties = readMap(in);
                Map<String, String> extras = readMap(in);
                List<AudioItem> tracks = new ArrayList<>();
                // A zero or negative count reads no tracks; a cancel stops the loop between tracks
                // and leaves the rest of the file unread.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    // Java evaluates the arguments left to right, so the four strings are taken in
                    // the order write put them: source, title, description, type.
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Built even after a cancel, holding only the tracks read so far.
                playlist = new Playlist(id, name, attributes, metadata, properties, extras, tracks);
            } catch (IOException e) {
                // A missing file, an early end of data or any other read error marks FAILED and
                // passes the exception on; the try block still closes the stream.
                state = PlaylistFileState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = PlaylistFileState.DONE;
            }
        }

        void write(DataOutputStream out) throws IOException {
            // The timestamp becomes the save time before it is written, so after a write it
            // matches what the file holds.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            // writeUTF throws on a null string and on one longer than 65535 encoded bytes, so id,
            // name, map entries and track fields must stay within that.
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.name);
            writeMap(out, playlist.attributes);
            writeMap(out, playlist.metadata);
            writeMap(out, playlist.properties);
            writeMap(out, playlist.extras);
            out.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                out.writeUTF(item.source);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.type);
            }
        }

        private static Map<String, String> readMap(DataInputStream in) throws IOException {
            Map<String, String> map = new HashMap<>();
            // Later duplicate keys overwrite earlier ones, and a zero or negative count yields an
            // empty map.
            for (int count = in.readInt(); count > 0; count--) {
                map.put(in.readUTF(), in.readUTF());
            }
            return map;
        }

        private static void writeMap(DataOutputStream out, Map<String, String> map) throws IOException {
            // The count comes first so readMap knows how many key and value pairs follow; pairs go
            // out in the map's own iteration order.
            out.writeInt(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue());
            }
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays; can be cancelled from another thread.
     */
    static final class PlaylistExpander {
        enum PlaylistExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Starts PENDING; expand moves it to RUNNING and then DONE, while cancel can set CANCELLED
         * at any time from another thread.
         */
        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        Map<String, String> attributes = new HashMap<>();
        Map<String, String> metadata = new HashMap<>();
        Map<String, String> properties = new HashMap<>();
        Map<String, String> extras = new HashMap<>();
        private final String id;
        private final String name;
        /**
         * Handed to build without copying, so tracks added by a later expand also appear in a
         * Playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /**
         * Adds one track for each file, from the entries at the same index of the four arrays.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING state becomes RUNNING, so a call after a cancel stays cancelled and
            // adds nothing.
            if (state == PlaylistExpanderState.PENDING) {
                state = PlaylistExpanderState.RUNNING;
            }
            // The other three arrays must be at least as long as files, or indexing throws; with
            // two files and one title it fails at i = 1.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A call after DONE appends more tracks and stays DONE.
            if (!isCancelled()) {
                state = PlaylistExpanderState.DONE;
            }
            return this;
        }

        Playlist build() {
            return new Playlist(id, name, attributes, metadata, properties, extras, tracks);
        }
    }
}
