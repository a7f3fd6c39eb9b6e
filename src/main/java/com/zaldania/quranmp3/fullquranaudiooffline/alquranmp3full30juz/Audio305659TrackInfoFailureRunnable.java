/*
 * Runs when track info cannot be obtained. It removes dialog 3 and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305659TrackInfoFailureRunnable implements Runnable
{
    final Audio305659 activity;
    
    Audio305659TrackInfoFailureRunnable(final Audio305659 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
