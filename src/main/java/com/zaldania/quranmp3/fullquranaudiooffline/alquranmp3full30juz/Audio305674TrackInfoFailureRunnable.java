/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using audio as the toast's context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305674TrackInfoFailureRunnable implements Runnable
{
	final Audio305674 audio;

	Audio305674TrackInfoFailureRunnable(Audio305674 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void run()
	{
			// Remove dialog 3
		audio.removeDialog(3);

			// Notify user that track info is unavailable
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
