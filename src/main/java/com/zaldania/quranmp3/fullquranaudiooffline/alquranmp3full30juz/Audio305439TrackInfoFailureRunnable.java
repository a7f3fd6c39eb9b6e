/*
 * Runs the failure path of a track-info request for Audio305439. Unlike the success listener and
 * runnable, it leaves trackInfoTask and pendingTrack as they are.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305439TrackInfoFailureRunnable
  implements Runnable
{
  /**
   * This activity is also the Context that the toast uses.
   */
  final Audio305439 activity;

  Audio305439TrackInfoFailureRunnable(Audio305439 paramAudio305439)
  {
    this.activity = paramAudio305439;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 and reports the failure.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
