/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * owning Audio40805 as the context.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40805$19 implements Runnable {
    final Audio40805 this$0;

    Audio40805$19(Audio40805 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
