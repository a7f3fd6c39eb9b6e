/*
 * Removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info string instead.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class UnableToLoadTrackInfoRunnable implements Runnable {
    final Audio305560 activity;

    UnableToLoadTrackInfoRunnable(Audio305560 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(
            activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
