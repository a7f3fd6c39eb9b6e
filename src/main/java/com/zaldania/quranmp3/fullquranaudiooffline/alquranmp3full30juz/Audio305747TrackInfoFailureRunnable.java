/*
 * Failure step for Audio305747. Dialog 3 is removed, then the unable_to_get_track_info text
 * appears as a long toast. The track info fields and dialog 2 are left alone.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305747TrackInfoFailureRunnable
    implements Runnable
{

    final Audio305747 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio305747TrackInfoFailureRunnable(Audio305747 audio305747)
    {
        activity = audio305747;
    }
}
