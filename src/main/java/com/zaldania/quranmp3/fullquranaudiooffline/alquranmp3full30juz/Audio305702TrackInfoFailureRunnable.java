/*
 * Runs on whatever thread it is posted to and uses the activity as both the dialog host and the
 * toast context; it changes no track info fields.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Audio305702TrackInfoFailureRunnable implements Runnable {
	final com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702 owner;

	Audio305702TrackInfoFailureRunnable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702 audio305702) {
		this.owner = audio305702;
	}
	
	@Override
	public final void run() {
		// Removing rather than dismissing discards the dialog, so the next showDialog(3) builds a
		// new one.
		owner.removeDialog(3);
		Toast.makeText(owner, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
