/*
 * Failure path for an Audio305555 track info request: it removes managed dialog 3 and shows a long
 * toast, and leaves the track fields untouched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305555TrackInfoFailureRunnable implements Runnable {

    final Audio305555 activity;

    Audio305555TrackInfoFailureRunnable(Audio305555 audio305555) {
        this.activity = audio305555;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed but dialog 2 is not shown.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
