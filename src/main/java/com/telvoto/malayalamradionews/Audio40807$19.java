/*
 * Removes dialog 3 from the outer Audio40807 and shows a long toast saying track info is
 * unavailable.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio40807$19 implements Runnable
{
    final Audio40807 outer;

    Audio40807$19(final Audio40807 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
