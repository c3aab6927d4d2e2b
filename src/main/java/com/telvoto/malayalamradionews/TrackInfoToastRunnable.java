/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {

	private final Audio136722 owner;

	TrackInfoToastRunnable(Audio136722 parentClass) {
		owner = parentClass;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
