/*
 * Closes dialog 3 and shows a long toast from a string resource. Unlike the success paths, it sets
 * no track-info fields and opens no dialog.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

// Report that the track info could not be retrieved.
final class UnableToGetTrackInfoRunnable implements Runnable {
    UnableToGetTrackInfoRunnable(final Audio305668 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio305668 activity;
}
