package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Audio294087 outer;
	
	TrackInfoUnavailableRunnable(Audio294087 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed and a toast is shown instead of the info dialog.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
