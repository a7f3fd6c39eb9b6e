/*
 * Failure path for Audio305699 that removes dialog 3 and shows a long toast, leaving the
 * track-info fields and dialog 2 untouched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305699TrackInfoFailureRunnable implements Runnable {
	final Audio305699 activity;

	Audio305699TrackInfoFailureRunnable(Audio305699 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is dropped first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
