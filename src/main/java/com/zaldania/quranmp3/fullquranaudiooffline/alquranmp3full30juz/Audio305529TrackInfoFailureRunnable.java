/*
 * On a failed track-info lookup, closes the owner's dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305529TrackInfoFailureRunnable implements Runnable
{
    final Audio305529 owner;

    Audio305529TrackInfoFailureRunnable(final Audio305529 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
