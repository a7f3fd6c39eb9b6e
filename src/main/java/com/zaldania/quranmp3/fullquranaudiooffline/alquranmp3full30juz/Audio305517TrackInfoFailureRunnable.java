/*
 * Removes dialog 3 from its Audio305517 and shows a long toast saying track info could not be
 * fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305517TrackInfoFailureRunnable implements Runnable {
final Audio305517 outer;

	Audio305517TrackInfoFailureRunnable(Audio305517 paramAudio305517) {
		this.outer = paramAudio305517;
	}

	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
