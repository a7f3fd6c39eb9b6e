/*
 * Runnable that closes dialog 3 and reports the failed track lookup as a long Toast, using the
 * activity as its Context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305616TrackInfoFailureRunnable implements Runnable {
    final Audio305616 audio;

    Audio305616TrackInfoFailureRunnable(Audio305616 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
