/*
 * A track completion callback that refreshes the info fields on Audio524036 for one AudioItem and
 * then shows them. It removes dialog 3, cleans up the media player and takes the title and
 * description from the item. Artist, album and notes come from the result, or are blanked when it
 * is null. Then the info is shown, the ready flag set, the notification shown and dialog 2 opened.
 */
package com.cyrolio.songs.amardig;

final class AudioTrackCompletionCallback implements TrackCompletionCallback {

    final Audio524036 audio;
    final AudioItem item;

    AudioTrackCompletionCallback(Audio524036 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cleanupMediaPlayer();
        audio.infoTitle = item.title;

        // clear out the old info, replace it with fresh info (or blank values if call has failed)
        if(trackInfo != null) {
            audio.infoArtist = trackInfo.artist; 
            audio.infoAlbum = trackInfo.album; 
            audio.infoNotes = trackInfo.notes;
        }
        else {
            audio.infoArtist = audio.infoAlbum = audio.infoNotes = "";
        }
        // The extra field is blanked whether or not info arrived.
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        audio.showTrackInfo(); 
        audio.trackInfoReady = true;
        audio.showNotification();
        audio.showDialog(2);
    }
}
