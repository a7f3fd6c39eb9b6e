/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string; no
 * track data is used.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

	final Audio305716 owner;
	
	TrackInfoFailedTask(Audio305716 owner) {
		this.owner = owner;
	}
	
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
