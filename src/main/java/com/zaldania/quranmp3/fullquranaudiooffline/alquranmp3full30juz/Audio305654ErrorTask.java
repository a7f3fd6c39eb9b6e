/*
 * Closes the activity's dialog 3 and shows a long toast saying the track information could not be
 * fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305654ErrorTask implements Runnable {
	final Audio305654 audio;
	
	Audio305654ErrorTask(Audio305654 activity) {
		audio = activity;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
