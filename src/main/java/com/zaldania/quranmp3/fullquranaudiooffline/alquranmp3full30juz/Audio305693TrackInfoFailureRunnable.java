/*
 * Closes dialog 3 and shows a long toast; no track-info field changes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305693TrackInfoFailureRunnable implements Runnable {
	final Audio305693 activity;

	Audio305693TrackInfoFailureRunnable(Audio305693 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
