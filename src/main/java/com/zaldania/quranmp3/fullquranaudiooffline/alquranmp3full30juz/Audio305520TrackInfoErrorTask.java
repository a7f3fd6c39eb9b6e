/*
 * Posted as a Runnable when track info cannot be fetched: removes dialog 3 and shows a long toast
 * saying so.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305520TrackInfoErrorTask implements Runnable
{
	Audio305520TrackInfoErrorTask(Audio305520 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio305520 activity;
}
