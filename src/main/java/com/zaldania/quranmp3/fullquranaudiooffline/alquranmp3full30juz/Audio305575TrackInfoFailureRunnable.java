/*
 * Failure step for Audio305575's track lookup: it closes dialog 3 and shows a long toast, and
 * leaves the request and track fields unchanged.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305575TrackInfoFailureRunnable implements Runnable
{
    final Audio305575 outer;

    Audio305575TrackInfoFailureRunnable(Audio305575 audio305575stream)
    {
        outer = audio305575stream;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
