/*
 * Runs when Audio305565 cannot get track info. It changes only the UI, and leaves metadataTask,
 * pendingItem and every track field as they were.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final
class Audio305565TrackInfoFailureRunnable implements Runnable {

    final Audio305565 outer;

    Audio305565TrackInfoFailureRunnable(Audio305565 audio) {
        super();
        this.outer = audio;
        return;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 and shows a toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
