/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable. The activity's lookup
 * task and item are left as they are.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305648TrackInfoFailureRunnable implements
		Runnable {
	final Audio305648 activity;

	Audio305648TrackInfoFailureRunnable(Audio305648 audio305648_this) {
		activity = audio305648_this;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
