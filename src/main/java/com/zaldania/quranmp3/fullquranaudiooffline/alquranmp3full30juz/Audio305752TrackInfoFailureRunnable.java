/*
 * Failure path of a track-info request: it dismisses dialog 3 on the outer activity and shows a
 * long toast saying the info was unavailable.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305752TrackInfoFailureRunnable implements Runnable {
  final Audio305752 outer;

  Audio305752TrackInfoFailureRunnable(Audio305752 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
