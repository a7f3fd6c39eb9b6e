/*
 * Closes progress dialog 3 on the outer object, then shows a long toast saying the track info
 * could not be retrieved, using that object as context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305681TrackInfoFailureRunnable implements Runnable {
    final Audio305681 outer;

    Audio305681TrackInfoFailureRunnable(Audio305681 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
