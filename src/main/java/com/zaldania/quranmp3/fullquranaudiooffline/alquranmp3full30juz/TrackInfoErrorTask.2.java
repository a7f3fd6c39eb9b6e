/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	TrackInfoErrorTask(Audio305477 audio305477) {
		super();
		this.activity = audio305477;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio305477 activity;
}
