package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio305482 activity;

    TrackInfoErrorRunnable(Audio305482 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. No track info dialog is shown on this path.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
