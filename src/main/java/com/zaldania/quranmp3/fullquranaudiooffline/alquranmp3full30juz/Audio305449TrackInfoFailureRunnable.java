/*
 * Handler task for a failed track-info lookup in Audio305449: run removes dialog 3 and shows the
 * unable-to-get-track-info text as a long toast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305449TrackInfoFailureRunnable
   implements Runnable
{

   Audio305449TrackInfoFailureRunnable(Audio305449 audio305449)
   {
      activity = audio305449;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      // Closes dialog 3 and reports the failure.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio305449 activity;
}
