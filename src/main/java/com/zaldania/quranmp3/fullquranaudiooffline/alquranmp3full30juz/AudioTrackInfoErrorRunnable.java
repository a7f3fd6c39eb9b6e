/*
 * Closes dialog 3 on the Audio305738 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
	final Audio305738 audio;

	AudioTrackInfoErrorRunnable(Audio305738 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
