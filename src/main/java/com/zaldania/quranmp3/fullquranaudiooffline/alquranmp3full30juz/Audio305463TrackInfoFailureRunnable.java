/*
 * Runs when a track info lookup fails: it closes dialog 3, then shows a long toast saying the info
 * could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305463TrackInfoFailureRunnable implements Runnable {
    final Audio305463 owner;

    Audio305463TrackInfoFailureRunnable(Audio305463 audio305463) {
        this.owner = audio305463;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
