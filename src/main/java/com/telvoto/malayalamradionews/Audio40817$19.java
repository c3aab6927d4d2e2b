/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40817$19
implements Runnable {
    final Audio40817 audio;

    Audio40817$19(Audio40817 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
