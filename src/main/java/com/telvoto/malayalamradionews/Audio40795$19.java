/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40795$19 implements Runnable {
	@Override
	public final void run() {
		this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
	Audio40795$19(Audio40795 audio40795) {
		this.this$0 = audio40795;
	}
	
	final Audio40795 this$0;
}
