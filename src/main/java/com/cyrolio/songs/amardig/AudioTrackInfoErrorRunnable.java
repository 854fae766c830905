/*
 * A Runnable that removes dialog 3 and shows a long toast, using Audio524036 as its context, when
 * track info could not be fetched.
 */
package com.cyrolio.songs.amardig;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {

        final Audio524036 audio;

        AudioTrackInfoErrorRunnable(Audio524036 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
