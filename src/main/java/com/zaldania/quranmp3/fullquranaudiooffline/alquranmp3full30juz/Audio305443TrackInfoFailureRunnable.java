/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305443TrackInfoFailureRunnable implements Runnable {
  final Audio305443 audio;

  Audio305443TrackInfoFailureRunnable(Audio305443 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);

    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
