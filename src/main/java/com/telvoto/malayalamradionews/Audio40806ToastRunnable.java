/*
 * Closes dialog 3 on the owner and shows a long toast (duration 1 is the long length) saying track
 * info could not be got.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40806ToastRunnable implements Runnable {
	final Audio40806 owner;

	Audio40806ToastRunnable(Audio40806 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
