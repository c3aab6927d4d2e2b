/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio294079$19 implements Runnable {
	final Audio294079 audio;
	
	Audio294079$19(Audio294079 audio) { this.audio = audio; }

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
