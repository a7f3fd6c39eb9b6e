package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio305578$19 implements Runnable {
  final Audio305578 this$0;

  Audio305578$19(Audio305578 paramAudio305578) {
    this$0 = paramAudio305578;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
