/*
 * Removes dialog 3 from the owning activity, then shows a long toast saying track info could not
 * be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305664TrackInfoFailureRunnable
    implements Runnable
{
    final Audio305664 owner;

    Audio305664TrackInfoFailureRunnable(Audio305664 audio305664)
    {
        owner = audio305664;
    }

    @Override
    public final void run()
    {
        // Removing, rather than just dismissing, makes the activity build dialog 3 anew the next
        // time it is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
