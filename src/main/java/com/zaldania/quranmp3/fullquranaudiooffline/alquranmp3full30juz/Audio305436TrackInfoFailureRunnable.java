/*
 * When run, removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305436TrackInfoFailureRunnable implements Runnable {
	Audio305436TrackInfoFailureRunnable(Audio305436 audio) { this.audio = audio; }
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio305436 audio;
}
