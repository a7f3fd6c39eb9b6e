/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio305596 audio;

	ShowTrackInfoErrorRunnable(Audio305596 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
