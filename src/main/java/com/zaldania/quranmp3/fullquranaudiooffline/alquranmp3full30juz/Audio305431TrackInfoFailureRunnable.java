package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio305431TrackInfoFailureRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio305431 audio;
    Audio305431TrackInfoFailureRunnable(Audio305431 activity)
    {
        audio = activity;
    }
}
