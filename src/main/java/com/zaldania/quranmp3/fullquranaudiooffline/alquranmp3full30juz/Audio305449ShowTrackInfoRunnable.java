/*
 * Runnable that ends a track-info lookup using the item alone: it closes dialog 3, clears the
 * activity's pending task and item, sets the title and description from the item with artist,
 * album, year and Shoutcast blank, then shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305449ShowTrackInfoRunnable
   implements Runnable
{

   Audio305449ShowTrackInfoRunnable(Audio305449 audio305449, AudioItem audioitem)
   {
      activity = audio305449;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      // The pending task and item are cleared before the dialog is shown again, and the scroll
      // position is reset so the new text starts at offset 0.
      activity.removeDialog(3);
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
      activity.stopRefreshAnimation();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }

   final Audio305449 activity;
   final AudioItem item;
}
