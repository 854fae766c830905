package com.cyrolio.songs.amardig;

/**
 * The track info that a TrackResultRequest read from a track's file.
 */
final class TrackResult extends TrackInfo {

    TrackResult(String artist, String album, String notes) {
        super(artist, album, notes);
    }
}
