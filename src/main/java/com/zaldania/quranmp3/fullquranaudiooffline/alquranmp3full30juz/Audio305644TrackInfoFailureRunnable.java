/*
 * Dismisses dialog 3 and shows a long toast that track info is unavailable; unlike the success
 * paths, metadataTask and pendingTrackInfoItem are left as they are.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305644TrackInfoFailureRunnable implements Runnable {

	final Audio305644 audio;
	
	Audio305644TrackInfoFailureRunnable(Audio305644 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
