/*
 * Runnable that closes dialog 3 on the Audio40808 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
    final Audio40808 outer;

    NoTrackInfoRunnable(Audio40808 audio40808) {
        outer = audio40808;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
