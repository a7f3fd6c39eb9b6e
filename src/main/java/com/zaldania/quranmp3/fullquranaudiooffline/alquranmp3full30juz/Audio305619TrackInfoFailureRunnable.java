/*
 * Reports a failed lookup by removing dialog 3 and showing a long toast; unlike the success paths,
 * it leaves trackInfoTask and trackInfoItem as they are.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305619TrackInfoFailureRunnable
implements Runnable {
    final Audio305619 activity;

    Audio305619TrackInfoFailureRunnable(Audio305619 audio305619) {
        this.activity = audio305619;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
