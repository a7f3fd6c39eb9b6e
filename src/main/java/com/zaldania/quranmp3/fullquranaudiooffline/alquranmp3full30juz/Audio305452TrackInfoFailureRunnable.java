package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305452$19 implements Runnable
{

	final Audio305452 this$0;

	@Override
	public final void run()
	{
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so the toast replaces it.
    Toast.makeText(this$0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_get_track_info, 1).show();
	}

	Audio305452$19(Audio305452 audio) {
		this$0 = audio;
	}
}
// Referenced classes of package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz:
//            Audio305452
