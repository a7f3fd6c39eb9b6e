/*
 * Runnable for the failure path of a track-info lookup: it closes dialog 3 and shows a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305433TrackInfoFailureRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // trackInfoTask and trackInfoItem are left unchanged here.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio305433 audio;
    Audio305433TrackInfoFailureRunnable(Audio305433 activity)
    {
        audio = activity;
    }
}
