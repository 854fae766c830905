package com.cyrolio.songs.amardig;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its metadata and its tracks.
 */
final class Playlist {

    String id;
    String name;
    String description;
    String author;
    long created;
    long modified;
    final List<AudioItem> tracks = new ArrayList<>();

    /** An empty playlist. */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist that loader read. */
    Playlist(FileHandler loader, Context context) {
        this(loader.playlist.id, loader.playlist.name);
        description = loader.playlist.description;
        author = loader.playlist.author;
        created = loader.playlist.created;
        modified = loader.playlist.modified;
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, a file. The file holds a version, the time it was
     * written, the metadata and the tracks. state may be set to CANCELLED from another thread; a
     * running load then stops.
     */
    static final class FileHandler {

        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final int VERSION = 1;
        private static final AtomicReferenceFieldUpdater<FileHandler, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(FileHandler.class, State.class, "state");

        volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file of that name. A missing file throws FileNotFoundException.
         * The state moves from PENDING through RUNNING to DONE or FAILED, unless it is cancelled
         * first: compareAndSet keeps a cancel that another thread sets meanwhile.
         */
        void load(Context context, String filename) throws IOException {
            if(!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                return;
            }
            DataInputStream input = null;
            try {
                input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                if(input.readInt() != VERSION) {
                    throw new IOException("Unknown playlist file version in " + filename);
                }
                long written = input.readLong();
                Playlist read = new Playlist(readString(input), readString(input));
                read.description = readString(input);
                read.author = readString(input);
                read.created = input.readLong();
                read.modified = input.readLong();
                int count = input.readInt();
                for(int i = 0; i < count; i++) {
                    if(isCancelled()) {
                        return;
                    }
                    read.tracks.add(new AudioItem(readString(input), readString(input), readString(input), readString(input)));
                }
                timestamp = written;
                playlist = read;
                STATE.compareAndSet(this, State.RUNNING, State.DONE);
            } catch (IOException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            } finally {
                if(input != null) {
                    input.close();
                }
            }
        }

        /** Writes the playlist, stamped with the current time. The caller closes output. */
        void write(DataOutputStream output) throws IOException {
            timestamp = System.currentTimeMillis();
            output.writeInt(VERSION);
            output.writeLong(timestamp);
            writeString(output, playlist.id);
            writeString(output, playlist.name);
            writeString(output, playlist.description);
            writeString(output, playlist.author);
            output.writeLong(playlist.created);
            output.writeLong(playlist.modified);
            output.writeInt(playlist.tracks.size());
            for(AudioItem track : playlist.tracks) {
                writeString(output, track.file);
                writeString(output, track.title);
                writeString(output, track.description);
                writeString(output, track.type);
            }
        }

        // A flag before each string keeps nulls apart from empty strings.
        private static String readString(DataInputStream input) throws IOException {
            return input.readBoolean() ? input.readUTF() : null;
        }

        private static void writeString(DataOutputStream output, String value) throws IOException {
            output.writeBoolean(value != null);
            if(value != null) {
                output.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist's tracks from four parallel arrays. cancel() may be called from another
     * thread; a running expand then stops and toPlaylist gives null.
     */
    static final class Expander {

        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<Expander, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Expander.class, State.class, "state");

        private final String id;
        private final String name;
        String description;
        String author;
        long created;
        long modified;
        volatile State state = State.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** One track for each index of the arrays; arrays of different lengths fail. */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if(STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                int count = files.length;
                if(titles.length != count || descriptions.length != count || types.length != count) {
                    STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                    return this;
                }
                for(int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                }
                STATE.compareAndSet(this, State.RUNNING, State.DONE);
            }
            return this;
        }

        /** The expanded playlist, or null unless expand finished. */
        Playlist toPlaylist() {
            if(state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.created = created;
            playlist.modified = modified;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
