/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Radio71962$18 implements Runnable {
    final Radio71962 radio;

	Radio71962$18(Radio71962 radio) {
		this.radio = radio;
	}

	@Override
    public final void run() {
		this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
