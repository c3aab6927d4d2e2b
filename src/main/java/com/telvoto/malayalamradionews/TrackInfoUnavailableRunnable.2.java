package com.telvoto.malayalamradionews;

import android.widget.Toast;

/**
 * Handles error notification if track info is unavailable
 */
final class TrackInfoUnavailableRunnable implements Runnable {
    /**
     * Activity that shows the track info
     */
    final Audio40814 owner;

    TrackInfoUnavailableRunnable(Audio40814 rec)
    {
        this.owner = rec;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner activity serves as the Toast context. No dialog is shown in this case.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
