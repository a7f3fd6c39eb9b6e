/*
 * Failure path of a track-info lookup: it removes progress dialog 3 and shows a long toast saying
 * the info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305490TrackInfoFailureRunnable implements Runnable {
    final Audio305490 owner;

    Audio305490TrackInfoFailureRunnable(Audio305490 audio305490) {
        owner = audio305490;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
