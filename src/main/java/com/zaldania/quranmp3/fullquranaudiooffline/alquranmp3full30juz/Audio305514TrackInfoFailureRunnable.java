package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305514$19 implements Runnable {
    final Audio305514 this$0;

    Audio305514$19(Audio305514 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {            
        // Dialog 3 is removed before the long toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();   
    }
}
