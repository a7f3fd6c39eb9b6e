/*
 * Runnable that removes dialog 3 on the owning Audio305534 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305534TrackInfoFailureRunnable
 implements Runnable
{
	final Audio305534 this_0;

	Audio305534TrackInfoFailureRunnable(Audio305534 audio305534)
	{
		this_0 = audio305534;
	}

	@Override
	public final void run()
	{
		this_0.removeDialog(3);
		Toast.makeText(this_0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
