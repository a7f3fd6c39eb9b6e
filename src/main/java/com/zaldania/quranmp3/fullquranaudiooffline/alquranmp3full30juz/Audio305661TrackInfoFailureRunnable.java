/*
 * Run as a task, removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305661TrackInfoFailureRunnable implements Runnable {
	final Audio305661		 owner;
	
	
	Audio305661TrackInfoFailureRunnable (final Audio305661 _owner)
	{
		super();
		owner = _owner;
	}
	
	
	@Override
	public final void run()
	{
		// removeDialog also drops the cached instance of dialog 3.
		owner.removeDialog(3);
		Toast.makeText(owner, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
