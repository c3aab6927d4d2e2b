/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40799$19 implements Runnable {
    final Audio40799 owner;

    Audio40799$19(Audio40799 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
