package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	private final Audio40801 owner;
	
	TrackInfoErrorRunnable(Audio40801 owner_) {
		owner = owner_;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
