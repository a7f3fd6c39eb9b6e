/*
 * Runs after a failed track-info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305471TrackInfoFailureRunnable implements Runnable {
    final Audio305471 audio;

    Audio305471TrackInfoFailureRunnable(Audio305471 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed in every outcome.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
