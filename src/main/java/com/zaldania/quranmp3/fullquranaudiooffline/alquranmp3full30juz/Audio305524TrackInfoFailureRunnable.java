package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

// Shows an error when the track info cannot be read
final class Audio305524TrackInfoFailureRunnable implements Runnable {
    final /* synthetic */ Audio305524 outer;

    Audio305524TrackInfoFailureRunnable(Audio305524 audio_305524) {
        outer = audio_305524;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. The toast is the only report, and nothing is retried.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
