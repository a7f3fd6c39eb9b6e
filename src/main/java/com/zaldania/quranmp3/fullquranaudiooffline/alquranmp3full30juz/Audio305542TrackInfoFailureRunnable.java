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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio305542 activity;
}
