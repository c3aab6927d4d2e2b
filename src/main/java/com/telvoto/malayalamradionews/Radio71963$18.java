/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Radio71963$18 implements Runnable {
    final Radio71963 radio;

    Radio71963$18(final Radio71963 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
