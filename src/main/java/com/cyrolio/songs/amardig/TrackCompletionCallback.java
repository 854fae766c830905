package com.cyrolio.songs.amardig;

/**
 * Receives the info of a finished track info lookup, on the UI thread.
 */
interface TrackCompletionCallback {
    void onComplete(TrackInfo trackInfo);
}
