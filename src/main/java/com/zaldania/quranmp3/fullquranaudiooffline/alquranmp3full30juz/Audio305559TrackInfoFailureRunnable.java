package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305559TrackInfoFailureRunnable
        implements Runnable {

    /**
     * Closes dialog 3 and shows a long toast instead of dialog 2. The value 1 is
     * Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio305559 owner;

    Audio305559TrackInfoFailureRunnable(Audio305559 originatingclass) {
        owner = originatingclass;
    }
}
