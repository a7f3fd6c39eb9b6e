package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio305659$19 implements Runnable
{
    final Audio305659 this$0;
    
    Audio305659$19(final Audio305659 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
