/*
 * Handles a failed track-info fetch by dismissing dialog 3 and showing a long toast. Dialog 2 is
 * not opened.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305513TrackInfoFailureRunnable
  implements Runnable
{
  final Audio305513 activity;

  Audio305513TrackInfoFailureRunnable(Audio305513 paramAudio305513)
  {
    this.activity = paramAudio305513;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The activity serves as the Context for the toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
