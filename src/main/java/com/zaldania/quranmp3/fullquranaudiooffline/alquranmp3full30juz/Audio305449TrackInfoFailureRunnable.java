package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305449$19
   implements Runnable
{

   Audio305449$19(Audio305449 audio305449)
   {
      this$0 = audio305449;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      // Closes dialog 3 and reports the failure. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio305449 this$0;
}
