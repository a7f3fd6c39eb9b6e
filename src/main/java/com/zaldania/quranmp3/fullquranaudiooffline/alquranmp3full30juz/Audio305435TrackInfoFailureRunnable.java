/*
 * Handles a failed track-info lookup on the Audio305435 activity: it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305435TrackInfoFailureRunnable implements Runnable {
    final Audio305435 outer;

    Audio305435TrackInfoFailureRunnable(Audio305435 audio305435playlistviewerActivity) {
        outer = audio305435playlistviewerActivity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
