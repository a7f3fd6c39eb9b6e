/*
 * Removes dialog 3 of Audio305744 and reports the failed track info lookup as a long toast. No
 * other state changes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305744TrackInfoFailureRunnable implements Runnable {
	final Audio305744 activity;

	Audio305744TrackInfoFailureRunnable(Audio305744 param) {
		activity = param;
	}

	@Override
	public final void run() {
	    activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
