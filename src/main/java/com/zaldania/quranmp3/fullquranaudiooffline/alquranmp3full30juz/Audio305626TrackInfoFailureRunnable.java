/*
 * Runnable that closes dialog 3 and then shows a long toast saying that track info could not be
 * obtained, with the activity as the toast's context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305626TrackInfoFailureRunnable
  implements Runnable
{
  final Audio305626 audio;
  
  Audio305626TrackInfoFailureRunnable(Audio305626 paramAudio305626)
  {
    audio = paramAudio305626;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
