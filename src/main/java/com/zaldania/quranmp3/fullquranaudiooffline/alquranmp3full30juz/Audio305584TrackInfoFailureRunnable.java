/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched. The
 * activity's task and item fields are left unchanged.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305584TrackInfoFailureRunnable
implements Runnable {
    final Audio305584 audio;

    Audio305584TrackInfoFailureRunnable(Audio305584 audio305584) {
        this.audio = audio305584;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 has already been dismissed by this point.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
