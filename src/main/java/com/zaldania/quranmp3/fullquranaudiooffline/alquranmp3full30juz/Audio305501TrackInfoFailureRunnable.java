/*
 * Runnable that, when run, removes dialog 3 from the held Audio305501 and shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305501TrackInfoFailureRunnable implements Runnable {

    /**
     * Also used as the toast's context.
     */
    final Audio305501 audio;
	
    Audio305501TrackInfoFailureRunnable(Audio305501 audio) {
		this.audio = audio;
	}

    @Override
    public final void run() {
		audio.removeDialog(0x00000003);
		// Closes dialog 3 and shows a toast instead.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
