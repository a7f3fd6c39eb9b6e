package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305648$19 implements
		Runnable {
	final Audio305648 this$0;

	Audio305648$19(Audio305648 audio305648_this) {
		this$0 = audio305648_this;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
