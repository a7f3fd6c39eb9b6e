/*
 * Runs when track info for Audio305537 cannot be fetched. It removes dialog 3 and shows a long
 * toast, leaving the info fields unchanged.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305537TrackInfoFailureRunnable
    implements Runnable
{

    final Audio305537 outer;

    Audio305537TrackInfoFailureRunnable(Audio305537 audio305537)
    {
        outer = audio305537;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
