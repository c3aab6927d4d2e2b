/*
 * Dismisses dialog 3 on the given Audio40820 screen and shows a toast saying that track
 * information could not be fetched.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio40820 audio;
    ErrorToastRunnable(Audio40820 audio) {
        super();
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
