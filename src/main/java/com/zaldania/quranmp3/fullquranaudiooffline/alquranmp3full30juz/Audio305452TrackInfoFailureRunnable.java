package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305452TrackInfoFailureRunnable implements Runnable
{

	final Audio305452 activity;

	@Override
	public final void run()
	{
    activity.removeDialog(3);
    // Dialog 3 is removed first, so the toast replaces it.
    Toast.makeText(activity, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio305452TrackInfoFailureRunnable(Audio305452 audio) {
		activity = audio;
	}
}
// Referenced classes of package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz:
//            Audio305452
