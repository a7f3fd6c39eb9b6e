/*
 * Ends a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305548TrackInfoFailureRunnable
	implements Runnable
{
	final Audio305548 activity;

	Audio305548TrackInfoFailureRunnable(Audio305548 activity)
	{
		super();
		this.activity = activity;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
