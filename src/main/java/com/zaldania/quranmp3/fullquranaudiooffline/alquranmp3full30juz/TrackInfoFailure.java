/*
 * Closes dialog 3 on the owning Audio305444 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

    final Audio305444 owner;

    TrackInfoFailure(Audio305444 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
