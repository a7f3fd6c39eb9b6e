/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained;
 * it leaves trackInfoTask and pendingItem unchanged.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305778TrackInfoFailureRunnable implements Runnable {
    final Audio305778 activity;

    Audio305778TrackInfoFailureRunnable(Audio305778 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
