/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40809$19 implements Runnable {
	final Audio40809 audio;

	Audio40809$19(Audio40809 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
