package com.cyrolio.songs.amardig;

/**
 * What is known of a track beyond its title: artist, album and notes.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String notes;

    TrackInfo(String artist, String album, String notes) {
        this.artist = artist;
        this.album = album;
        this.notes = notes;
    }
}
