/*
 * Closes dialog 3 on the Audio305692 screen and shows a long toast saying that track information
 * could not be obtained.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305692TrackInfoFailureRunnable implements Runnable {

    Audio305692TrackInfoFailureRunnable(Audio305692 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio305692 audio;
}
