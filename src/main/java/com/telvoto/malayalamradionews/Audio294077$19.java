/*
 * Closes dialog 3 and shows a long toast (duration 1) saying track info is unavailable.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio294077$19
  implements Runnable
{
  final Audio294077 audio;

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }

  Audio294077$19(Audio294077 audio)
  {
    this.audio = audio;
  }
}
