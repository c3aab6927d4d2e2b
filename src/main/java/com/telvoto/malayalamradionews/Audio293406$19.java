/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the activity.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio293406$19 implements Runnable {
    final /* synthetic */ Audio293406 audio;

    Audio293406$19(Audio293406 activity) {
	this.audio = activity;
    }

    @Override
    public void run() {
	this.audio.removeDialog(3);	
	Toast.makeText(this.audio, 
	    R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	    .show();
    }
}
