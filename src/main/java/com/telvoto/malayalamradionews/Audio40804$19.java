/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40804$19 implements Runnable {
    final Audio40804  audio;

    Audio40804$19(Audio40804 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
