/*
 * Runnable for a failed track info lookup: it removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305721TrackInfoFailureRunnable implements Runnable {

	final Audio305721 activity;
	
	Audio305721TrackInfoFailureRunnable(Audio305721 audio305721){
		activity = audio305721;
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
