package com.telvoto.malayalamradionews;

import android.widget.Toast;

/**
 * Shows an error when the track info cannot be retrieved
 */

final class Audio40796$19 implements Runnable {
    final Audio40796 audio;

    Audio40796$19(Audio40796 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and no track info is shown.
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

}
