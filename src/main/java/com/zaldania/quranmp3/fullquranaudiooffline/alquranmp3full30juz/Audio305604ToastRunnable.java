/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, so outer must
 * be a Context for makeText.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305604ToastRunnable implements Runnable {
    final Audio305604 outer;

    Audio305604ToastRunnable(Audio305604 audioMain) {
        outer = audioMain;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
