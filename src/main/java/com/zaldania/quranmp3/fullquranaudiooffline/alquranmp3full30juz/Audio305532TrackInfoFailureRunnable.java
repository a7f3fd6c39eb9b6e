/*
 * Handles a failed track info lookup for Audio305532 by removing dialog 3 and then showing a long
 * toast that says the info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305532TrackInfoFailureRunnable
	implements Runnable
{

	Audio305532TrackInfoFailureRunnable(Audio305532 audio305532)
	{
		audio = audio305532;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio305532 audio;
}
