/*
 * This Runnable removes dialog 3 from the outer Audio40819 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40819$19
    implements Runnable {

    final Audio40819 outer;

    Audio40819$19(Audio40819 audio) {
        super();
        outer = audio;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
