/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched, using the owner as the
 * context.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio111881$19
    implements Runnable
{

    final Audio111881 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, com.telvoto.malayalamradionews.R.string.unable_to_get_track_info, 1).show();
    }

    Audio111881$19(Audio111881 audio)
    {
        owner = audio;
    }
}
