package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305682$19
implements Runnable {
    final /* synthetic */ Audio305682 this$0;

    Audio305682$19(Audio305682 audio305682) {
        this.this$0 = audio305682;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message appears.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
