/*
 * Runnable that removes dialog 3 from the given Audio305570 and shows a toast saying the track
 * info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  final Audio305570 activity;

  TrackInfoErrorRunnable(Audio305570 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog( 3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
