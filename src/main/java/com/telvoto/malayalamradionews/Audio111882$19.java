/*
 * Removes dialog 3 and shows a long toast (duration 1) saying track info could not be obtained.
 */
package com.telvoto.malayalamradionews;

import android.widget.Toast;

final class Audio111882$19
	implements Runnable
{
	final Audio111882 activity;
	
	Audio111882$19(Audio111882 this$0)
	{
		activity = this$0;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
