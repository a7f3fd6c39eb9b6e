/*
 * Reports a failed lookup by closing progress dialog 3 and showing a long toast, leaving the track
 * info fields unchanged.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305710TrackInfoFailureRunnable
    implements Runnable
{

    final Audio305710 activity;

    Audio305710TrackInfoFailureRunnable(Audio305710 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
