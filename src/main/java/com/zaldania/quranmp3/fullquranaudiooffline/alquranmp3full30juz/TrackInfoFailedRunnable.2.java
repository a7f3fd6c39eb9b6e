/*
 * Removes dialog 3 on the owning activity, then tells the user the track info could not be
 * fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoFailedRunnable
implements Runnable
{

    TrackInfoFailedRunnable(Audio305610 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio305610 owner;
}
