/*
 * Closes dialog 3 on the owner and shows a toast saying track info could not be retrieved.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    private final Audio305487 owner;

    TrackInfoFailure(Audio305487 audio305485) {
        this.owner = audio305485;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
