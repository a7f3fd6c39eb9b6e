/*
 * When run, removes dialog 3 from the owner activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305460TrackInfoFailureRunnable implements Runnable {
    final private Audio305460 owner;
    
    Audio305460TrackInfoFailureRunnable(final Audio305460 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
