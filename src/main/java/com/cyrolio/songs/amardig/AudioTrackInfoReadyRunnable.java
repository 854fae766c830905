/*
 * A Runnable that shows an AudioItem's title and description with artist, album, notes and extra
 * left blank. It mirrors AudioTrackCompletionCallback but with no fetched info, and it shows the
 * notification before the info fields are set.
 */
package com.cyrolio.songs.amardig;

final class AudioTrackInfoReadyRunnable implements Runnable {

    final Audio524036 audio;
    final AudioItem item;

    AudioTrackInfoReadyRunnable(Audio524036 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        audio.cleanupMediaPlayer();
        audio.showNotification();

        audio.infoTitle = item.title;

        // clear out the old info and show blank values
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoNotes = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        // pop up the player display here
        audio.showTrackInfo(); 
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
