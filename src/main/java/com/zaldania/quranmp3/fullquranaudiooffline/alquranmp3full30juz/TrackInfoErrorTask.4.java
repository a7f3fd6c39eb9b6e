/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast on the owner activity.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio305631 owner2;

    TrackInfoErrorTask(Audio305631 audio_305631) {
        this.owner2 = audio_305631;
    }

    @Override
    public final void run() {
        this.owner2.removeDialog(3);
        Toast.makeText(this.owner2, R.string.unable_to_get_track_info, 1).show();
    }
}
