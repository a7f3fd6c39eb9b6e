/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message; it reads and
 * changes nothing else on the activity.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio306000TrackInfoFailureRunnable implements Runnable {
    final Audio306000 outer;

    Audio306000TrackInfoFailureRunnable(Audio306000 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
