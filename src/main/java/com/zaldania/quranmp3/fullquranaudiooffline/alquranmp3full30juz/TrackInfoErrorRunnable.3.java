/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving every
 * track field unchanged.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio305562 activity;

    TrackInfoErrorRunnable(Audio305562 activity) {
        this.activity = activity;
    }

    // implement the Runnable interface
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
