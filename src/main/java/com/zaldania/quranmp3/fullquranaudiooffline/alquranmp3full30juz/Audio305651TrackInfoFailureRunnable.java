/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved. Nothing else
 * on the owner changes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305651TrackInfoFailureRunnable implements Runnable {
    final Audio305651 owner;

    Audio305651TrackInfoFailureRunnable(Audio305651 owner) { this.owner = owner; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
