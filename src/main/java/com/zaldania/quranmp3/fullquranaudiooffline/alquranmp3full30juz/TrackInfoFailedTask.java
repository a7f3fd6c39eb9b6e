/*
 * A Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched; the owner's pending track-info fields are left untouched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

/**
 * Runs when the track info could not be fetched.
 */
final class TrackInfoFailedTask implements Runnable
{
    final Audio305438 owner;

    TrackInfoFailedTask(final Audio305438 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
