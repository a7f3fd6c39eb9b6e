/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305567TrackInfoFailureRunnable implements Runnable {

	final Audio305567 audio;

	Audio305567TrackInfoFailureRunnable(Audio305567 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
