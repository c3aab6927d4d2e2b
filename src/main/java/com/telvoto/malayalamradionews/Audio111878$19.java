/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio111878$19 implements Runnable {
	
	final Audio111878 audio;
	
	/* package */Audio111878$19(final Audio111878 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
