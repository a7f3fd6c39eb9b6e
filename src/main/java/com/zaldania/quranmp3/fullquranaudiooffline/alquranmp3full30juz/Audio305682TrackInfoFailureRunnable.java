/*
 * Closes progress dialog 3 on the activity, then shows a long toast saying the track info could
 * not be retrieved, with the activity given at construction as the toast context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305682TrackInfoFailureRunnable
implements Runnable {
    final /* synthetic */ Audio305682 activity;

    Audio305682TrackInfoFailureRunnable(Audio305682 audio305682) {
        this.activity = audio305682;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed before the message appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
