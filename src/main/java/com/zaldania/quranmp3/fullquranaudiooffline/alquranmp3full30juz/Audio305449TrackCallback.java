package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305449$16
   implements RemoteTrackInfoTask.Listener
{

   Audio305449$16(Audio305449 audio305449, AudioItem audioitem)
   {
      this$0 = audio305449;
      item = audioitem;
   }

   @Override
   public final void onResult(TrackMetadata trackmetadata)
   {
      this$0.showTrackInfo(item, trackmetadata);
   }

   @Override
   public final void onError(String s, int i)
   {
      // Codes -1 and -3 keep the text in lastBadHtml. Code -2 and any other code are ignored.
      switch (i)
      {
      case -2: 
      default:
         return;

      case -1:
         this$0.lastBadHtml = s;
         return;

      case -3: 
         this$0.lastBadHtml = s;
         break;
      }
   }

   final Audio305449 this$0;
   final AudioItem item;
}
