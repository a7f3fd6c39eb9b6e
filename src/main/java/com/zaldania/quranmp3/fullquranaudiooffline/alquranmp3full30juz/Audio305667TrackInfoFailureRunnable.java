/*
 * Ends a track info lookup that failed: dialog 3 is removed, then a long toast tells the user the
 * info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305667TrackInfoFailureRunnable implements Runnable {
	final Audio305667 audio;
	Audio305667TrackInfoFailureRunnable(final Audio305667 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
