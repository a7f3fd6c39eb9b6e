/*
 * When the Audio305542 track info lookup fails, run removes dialog 3 and shows a long toast,
 * without touching the track info fields or the pending task.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305542TrackInfoFailureRunnable
    implements Runnable
{

    Audio305542TrackInfoFailureRunnable(Audio305542 audio305542)
    {
        activity = audio305542;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio305542 activity;
}
