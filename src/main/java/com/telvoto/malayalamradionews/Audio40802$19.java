/*
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40802$19 implements Runnable {
	final Audio40802 owner;

	Audio40802$19(Audio40802 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
