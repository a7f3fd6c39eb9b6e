/*
 * Runnable that dismisses dialog 3 on the given activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305527ErrorToastRunnable
    implements Runnable
{

    final Audio305527 activity;

    Audio305527ErrorToastRunnable(Audio305527 owner)
    {
        activity = owner;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
