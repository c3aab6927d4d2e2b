/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40813$19 implements Runnable {
    final /* synthetic */ Audio40813 this$0;

    Audio40813$19(Audio40813 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
