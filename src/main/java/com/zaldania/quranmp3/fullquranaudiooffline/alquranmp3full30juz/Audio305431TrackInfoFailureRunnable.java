/*
 * Runnable for the failure path of a track-info lookup. It holds only the activity.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio305431TrackInfoFailureRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Unlike the success paths, trackInfoTask and the pending item are left as they are.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio305431 audio;
    Audio305431TrackInfoFailureRunnable(Audio305431 activity)
    {
        audio = activity;
    }
}
