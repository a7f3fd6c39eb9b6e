/*
 * Removes dialog 3 from the owner and then shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305496TrackInfoFailureRunnable implements Runnable {
	final Audio305496 owner;

	Audio305496TrackInfoFailureRunnable(Audio305496 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
