/*
 * Removes dialog 3 and tells the user that track info could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio50463$19
implements Runnable {
    final Audio50463 this$0;

    Audio50463$19(Audio50463 audio50463) {
        this.this$0 = audio50463;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
