package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305726$19 implements Runnable {
	final Audio305726 this$0;

	Audio305726$19(Audio305726 audio305726) {
		this.this$0 = audio305726;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
