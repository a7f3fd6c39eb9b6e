/*
 * Runnable for a failed track info lookup that removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305735TrackInfoFailureRunnable implements Runnable {
    final Audio305735 activity;

    Audio305735TrackInfoFailureRunnable(Audio305735 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
