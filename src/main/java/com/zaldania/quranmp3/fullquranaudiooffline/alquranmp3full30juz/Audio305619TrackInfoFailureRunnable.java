package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the failure message as a long Toast.
 */
final class Audio305619$19
implements Runnable {
    final Audio305619 this$0;

    Audio305619$19(Audio305619 audio305619) {
        this.this$0 = audio305619;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
