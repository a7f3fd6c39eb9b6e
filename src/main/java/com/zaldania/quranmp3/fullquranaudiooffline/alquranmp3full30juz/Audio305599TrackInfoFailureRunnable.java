/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving every track-info field unchanged.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305599TrackInfoFailureRunnable implements Runnable 
{
	final Audio305599 audio;

	Audio305599TrackInfoFailureRunnable(Audio305599 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
