/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of
 * opening the track-info dialog.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio111880$19 implements Runnable {
	final Audio111880 owner;

	Audio111880$19(Audio111880 audio111880) {
		this.owner = audio111880;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
