package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio111869$19
  implements Runnable
{
  final Audio111869 this$0;

  Audio111869$19(Audio111869 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast. Toast duration 1 is LENGTH_LONG.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
