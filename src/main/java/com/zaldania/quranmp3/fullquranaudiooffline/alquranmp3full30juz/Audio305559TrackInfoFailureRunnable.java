/*
 * Failure step for a track info lookup in Audio305559. Unlike the listener path, it leaves
 * trackInfoTask, pendingTrackItem and the refresh spin as they were.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305559TrackInfoFailureRunnable
        implements Runnable {

    /**
     * Closes dialog 3 and shows a long toast instead of dialog 2.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio305559 owner;

    Audio305559TrackInfoFailureRunnable(Audio305559 originatingclass) {
        owner = originatingclass;
    }
}
