/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Audio149741 instance as the toast's context.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio149741$19 implements Runnable {
    final Audio149741 audio;

    Audio149741$19(Audio149741 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(Audio149741$19.this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
