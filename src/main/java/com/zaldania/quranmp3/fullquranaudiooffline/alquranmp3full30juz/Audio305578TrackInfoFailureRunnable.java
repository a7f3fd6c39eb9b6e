/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a long toast on
 * the activity.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305578TrackInfoFailureRunnable implements Runnable {
  final Audio305578 activity;

  Audio305578TrackInfoFailureRunnable(Audio305578 paramAudio305578) {
    activity = paramAudio305578;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
