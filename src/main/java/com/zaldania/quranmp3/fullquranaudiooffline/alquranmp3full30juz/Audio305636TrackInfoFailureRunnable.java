/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, reporting a
 * failed lookup on the activity.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305636TrackInfoFailureRunnable implements Runnable {
	final Audio305636 outer;
	
	Audio305636TrackInfoFailureRunnable(final Audio305636 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(
				this.outer, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
