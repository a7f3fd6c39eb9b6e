/*
 * Runnable that closes dialog 3 and reports the failed track lookup as a long Toast, using the
 * outer activity as its Context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305601TrackInfoFailureRunnable implements Runnable {
    final Audio305601 outer;

    Audio305601TrackInfoFailureRunnable(final Audio305601 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
