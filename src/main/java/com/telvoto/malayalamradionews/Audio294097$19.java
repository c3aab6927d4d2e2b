/*
 * Runnable that removes dialog 3 and shows a long Toast saying track info could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio294097$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio294097 outer;

    Audio294097$19(Audio294097 audio294097)
    {
        outer = audio294097;
    }
}
