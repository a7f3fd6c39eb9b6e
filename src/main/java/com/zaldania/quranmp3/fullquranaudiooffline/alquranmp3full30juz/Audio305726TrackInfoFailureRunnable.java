/*
 * Runnable for a failed track info lookup: it removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305726TrackInfoFailureRunnable implements Runnable {
	final Audio305726 activity;

	Audio305726TrackInfoFailureRunnable(Audio305726 audio305726) {
		this.activity = audio305726;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
