/*
 * Runs the failure path of a track-info request for Audio305441. Unlike the success runnable and
 * listener, it leaves trackInfoTask, trackInfoItem and the info fields unchanged.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305441TrackInfoFailureRunnable implements Runnable {
    /**
     * Used both to remove the dialog and as the Context for the toast.
     */
    final Audio305441 activity;
    
    Audio305441TrackInfoFailureRunnable(final Audio305441 param) {
        super();
        
        activity = param;
    }
    
    /**
     * Closes dialog 3 and shows a long toast with the failure message.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
