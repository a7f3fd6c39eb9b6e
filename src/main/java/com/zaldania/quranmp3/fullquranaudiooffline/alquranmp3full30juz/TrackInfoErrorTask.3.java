/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * instead of track details.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio305511 outer;

	TrackInfoErrorTask(Audio305511 arg) {
		this.outer = arg;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
