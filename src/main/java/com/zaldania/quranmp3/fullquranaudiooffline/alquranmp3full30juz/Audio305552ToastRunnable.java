/*
 * Removes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305552ToastRunnable implements Runnable {
	
	final Audio305552 outer;
	
	Audio305552ToastRunnable(Audio305552 activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}
}
