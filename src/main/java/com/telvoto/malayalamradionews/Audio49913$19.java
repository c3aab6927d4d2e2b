/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio49913$19 implements Runnable {
    final Audio49913 outer;

    Audio49913$19(Audio49913 target) {
        this.outer = target;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
