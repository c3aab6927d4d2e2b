/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * owner's track fields unchanged.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class UnableTrackInfoRunnable implements Runnable {

	final Audio136701 owner;

	UnableTrackInfoRunnable(Audio136701 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
