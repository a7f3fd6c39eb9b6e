/*
 * Closes dialog 3 on the activity, then tells the user with a long toast that the track info could
 * not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {

    final Audio305740 activity;

    AudioTrackInfoErrorRunnable(Audio305740 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
