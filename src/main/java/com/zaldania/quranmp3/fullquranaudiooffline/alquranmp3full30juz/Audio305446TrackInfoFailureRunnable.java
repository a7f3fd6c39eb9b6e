/*
 * Removes dialog 3 from the Audio305446 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305446TrackInfoFailureRunnable implements Runnable {
    final Audio305446   audio;

    Audio305446TrackInfoFailureRunnable(Audio305446 a305446) {
        audio = a305446;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
