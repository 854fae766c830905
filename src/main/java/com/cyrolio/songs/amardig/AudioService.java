package com.cyrolio.songs.amardig;

/**
 * Keeps the playlist that Audio524036_PlaylistManager last handed over.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Called with the playlist as it was before it was expanded. */
    static void onPlaylistExpanded(Playlist unexpanded) {
        playlist = unexpanded;
    }
}
