/*
 * Closes dialog 3 on the given activity, then shows a long toast saying the track info could not
 * be obtained.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305485TrackInfoFailureRunnable
    implements Runnable
{

    final Audio305485 activity;

    Audio305485TrackInfoFailureRunnable(Audio305485 audio305485)
    {
        activity = audio305485;
    }

    @Override
    public final void run()
    {
        // removeDialog discards the dialog, so the activity builds it again the next time it is
        // shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
