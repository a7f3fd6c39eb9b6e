/*
 * Runnable that closes dialog 3 on the given activity, then shows a long toast saying track info
 * could not be obtained.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305466TrackInfoFailureRunnable implements Runnable {
    final Audio305466 activity;

    Audio305466TrackInfoFailureRunnable(Audio305466 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3 instead of just hiding it, so a later showDialog(3)
        // builds it anew.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
