package com.cyrolio.songs.amardig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads a track's info from the ID3v1 tag in the last 128 bytes of its downloaded file: the
 * artist, the album, and the comment as notes. It blocks, so it runs off the main thread.
 */
final class TrackResultRequest {

    interface ResultListener {
        void onResult(TrackResult trackInfo);
        void onError(String errMessage, int errType);
    }

    private final String path;

    TrackResultRequest(String path) {
        this.path = path;
    }

    /**
     * Hands the listener the file's info, or null when the file holds no tag. Returns false after
     * an error: -3 when the file is missing, -1 when it can't be read.
     */
    boolean send(ResultListener listener) {
        final File file = new File(path);
        if(!file.exists()) {
            listener.onError("No such file: " + path, -3);
            return false;
        }
        final byte[] tag = new byte[128];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            if(input.length() < tag.length) {
                listener.onResult(null);
                return true;
            }
            input.seek(input.length() - tag.length);
            input.readFully(tag);
        } catch (IOException e) {
            listener.onError(e.getMessage(), -1);
            return false;
        }
        if(tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            listener.onResult(null);
        } else {
            // layout: "TAG", title 30, artist 30, album 30, year 4, comment 30, genre 1
            listener.onResult(new TrackResult(field(tag, 33), field(tag, 63), field(tag, 97)));
        }
        return true;
    }

    /** A 30-byte tag field, ending at its first zero byte. */
    private static String field(byte[] tag, int offset) {
        int end = offset;
        while(end < offset + 30 && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
