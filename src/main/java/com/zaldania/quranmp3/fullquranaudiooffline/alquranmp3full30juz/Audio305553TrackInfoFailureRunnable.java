/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305553TrackInfoFailureRunnable implements Runnable {

	final Audio305553 owner;

	Audio305553TrackInfoFailureRunnable(Audio305553 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
