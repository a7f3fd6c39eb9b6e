package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305555$19 implements Runnable {

    final Audio305555 this$0;

    Audio305555$19(Audio305555 audio305555) {
        this.this$0 = audio305555;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed but dialog 2 is not shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
