/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message in a long toast.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Radio71965$18
    implements Runnable
{

    final Radio71965 this$0;

    Radio71965$18(Radio71965 radioActivity)
    {
        this$0 = radioActivity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
