/*
 * Runnable that dismisses dialog 3 on the activity and, in its place, shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305676TrackInfoErrorToast implements Runnable {

	final Audio305676 activity;

	Audio305676TrackInfoErrorToast(Audio305676 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
