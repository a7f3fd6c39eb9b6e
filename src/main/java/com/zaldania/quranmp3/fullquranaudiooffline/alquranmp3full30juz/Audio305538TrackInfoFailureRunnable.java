/*
 * Runnable that, when run, removes dialog 3 from the given Audio305538 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305538TrackInfoFailureRunnable
implements Runnable
{
    final Audio305538 activity;

    Audio305538TrackInfoFailureRunnable(Audio305538 audio3055)
    {
        activity = audio3055;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
