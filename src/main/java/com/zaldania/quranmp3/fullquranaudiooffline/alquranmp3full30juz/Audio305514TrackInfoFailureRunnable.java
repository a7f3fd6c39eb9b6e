/*
 * Reports a failed track info lookup on the given activity by closing its dialog 3 and showing a
 * toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305514TrackInfoFailureRunnable implements Runnable {
    /**
     * Activity that owns dialog 3 and serves as the Context for the toast.
     */
    final Audio305514 outer;

    Audio305514TrackInfoFailureRunnable(Audio305514 activity) {
        outer = activity;
    }

    @Override
    public final void run() {            
        // Dialog 3 is removed before the long toast is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();   
    }
}
