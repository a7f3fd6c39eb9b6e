/*
 * Runnable for a failed track info lookup: after removing dialog 3, it shows the
 * unable_to_get_track_info string to the user as a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305731TrackInfoFailureRunnable implements Runnable {
   final Audio305731 owner;

   Audio305731TrackInfoFailureRunnable(Audio305731 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Removes dialog 3.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
