/*
 * Closes the track-info loading dialog on an Audio305622 screen and shows a long toast saying the
 * track info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio305622 audio;

	TrackInfoErrorRunnable(final Audio305622 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// dialog 3: track info loading
		audio.removeDialog(3);
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
