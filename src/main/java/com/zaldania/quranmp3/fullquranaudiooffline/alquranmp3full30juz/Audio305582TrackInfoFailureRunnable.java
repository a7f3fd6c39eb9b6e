/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched, leaving the
 * activity's lookup fields as they are.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305582TrackInfoFailureRunnable implements Runnable {
	/**
	 * Enclosing activity.
	 */
	final Audio305582 activity;

	Audio305582TrackInfoFailureRunnable(final Audio305582 audio305582) {
		this.activity = audio305582;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
