/*
 * Removes dialog 3 on Audio305709 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305709TrackInfoFailureRunnable implements Runnable {
	final Audio305709 audio;

	Audio305709TrackInfoFailureRunnable(Audio305709 audio2) {
		audio = audio2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
