/*
 * Closes dialog 3 and shows a toast saying the track information could not be fetched.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final  Audio294081 audio;
	TrackInfoFailureRunnable(final Audio294081 audio294081)
	{
		audio = audio294081;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
