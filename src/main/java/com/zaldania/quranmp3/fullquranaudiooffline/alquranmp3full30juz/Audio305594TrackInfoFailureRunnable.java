/*
 * Runnable for a failed lookup: removes dialog 3 and shows the unable_to_get_track_info message as
 * a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305594TrackInfoFailureRunnable implements Runnable
{
    final Audio305594 outer;

    Audio305594TrackInfoFailureRunnable(Audio305594 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
