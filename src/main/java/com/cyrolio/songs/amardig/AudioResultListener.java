package com.cyrolio.songs.amardig;

//--------------------------------------------------------------------------------
// Listener that receives the result of a track info request.

final class AudioResultListener implements TrackResultRequest.ResultListener {
    final Audio524036 audio;
    final AudioItem item;

    AudioResultListener(Audio524036 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackInfo) {
        // Passes the result on together with the item the request was made for.
        audio.getTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errMessage, int errType) {
        // only the error codes -3 and -1 keep their message
        switch(errType) {
            // Any other error type leaves trackInfoError unchanged, so an earlier message stays in
            // place.
            case -3: audio.trackInfoError = errMessage; break;
            case -1: audio.trackInfoError = errMessage; break;
        }
    }
}
