/*
 * Removes dialog 3 from the Audio305508 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305508TrackInfoFailureRunnable implements Runnable {
    Audio305508TrackInfoFailureRunnable(Audio305508 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }

    final Audio305508 audio;
}
