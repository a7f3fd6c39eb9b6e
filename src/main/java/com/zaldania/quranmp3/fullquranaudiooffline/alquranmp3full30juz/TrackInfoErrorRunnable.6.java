/*
 * Runs when fetching track info fails: it closes dialog 3 and shows a long toast saying the track
 * info is unavailable.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio305655 activity;

    TrackInfoErrorRunnable(Audio305655 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
