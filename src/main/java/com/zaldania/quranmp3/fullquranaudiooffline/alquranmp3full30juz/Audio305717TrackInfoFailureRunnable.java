/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched. The owner
 * serves as the Toast context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305717TrackInfoFailureRunnable implements Runnable {

  private final Audio305717 owner;


  Audio305717TrackInfoFailureRunnable(final Audio305717 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }


} // end class
