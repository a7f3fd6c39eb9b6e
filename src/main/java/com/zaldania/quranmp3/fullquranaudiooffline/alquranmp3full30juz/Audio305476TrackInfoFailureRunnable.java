/*
 * Runs after a failed track-info lookup: it closes the wait dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305476TrackInfoFailureRunnable implements Runnable {
    final Audio305476 audio;
    
    Audio305476TrackInfoFailureRunnable(Audio305476 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3); // wait message dialog
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
