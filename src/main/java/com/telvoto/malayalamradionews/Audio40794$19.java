/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40794$19 implements Runnable {
    final Audio40794 this$0;

    Audio40794$19(Audio40794 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
