/*
 * Receives the outcome of a remote track lookup for one AudioItem on behalf of an Audio305449
 * activity. A result goes to the activity's showTrackInfo with the item captured at construction,
 * and some errors leave their text in lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305449TrackCallback
   implements RemoteTrackInfoTask.Listener
{

   Audio305449TrackCallback(Audio305449 audio305449, AudioItem audioitem)
   {
      activity = audio305449;
      item = audioitem;
   }

   @Override
   public final void onResult(TrackMetadata trackmetadata)
   {
      activity.showTrackInfo(item, trackmetadata);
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
         activity.lastBadHtml = s;
         return;

      case -3: 
         activity.lastBadHtml = s;
         break;
      }
   }

   final Audio305449 activity;
   final AudioItem item;
}
