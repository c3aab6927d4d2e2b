/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio111872$19 implements Runnable
{
    final Audio111872 audio;

    Audio111872$19(Audio111872 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
