/*
 * A Runnable that removes dialog 3 on the Audio305591 screen and shows a long toast saying the
 * track info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable
{
    UnableToGetInfoTask(Audio305591 audio)
    {
      this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio305591 outer;
}
