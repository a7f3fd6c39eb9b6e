/*
 * Closes dialog 3 and shows a long toast that the track info could not be fetched; it leaves the
 * activity's track-info fields unchanged.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305447TrackInfoFailureRunnable
		implements Runnable
{
	final Audio305447 activity;

	Audio305447TrackInfoFailureRunnable(Audio305447 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
