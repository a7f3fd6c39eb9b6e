/*
 * Closes dialog 3 on audio and shows the unable_to_get_track_info string as a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305445TrackInfoFailureRunnable implements Runnable {
	final Audio305445 audio;

	Audio305445TrackInfoFailureRunnable(Audio305445 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
