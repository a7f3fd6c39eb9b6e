package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305629$19 implements Runnable {



final Audio305629 this$0;

Audio305629$19(Audio305629 audio305629_this) {
this.this$0 = audio305629_this;
}

@Override
public final void run() { this.this$0.removeDialog(3);
Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
