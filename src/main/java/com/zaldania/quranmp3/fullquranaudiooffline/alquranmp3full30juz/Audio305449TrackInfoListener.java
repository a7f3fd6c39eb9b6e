/*
 * Callback for a finished track-info lookup: it closes dialog 3, clears the activity's pending
 * task and item, fills the activity's track-info fields, and then shows dialog 2 with them.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305449TrackInfoListener
   implements TrackInfoListener
{

   Audio305449TrackInfoListener(Audio305449 audio305449, AudioItem audioitem)
   {
      activity = audio305449;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      activity.removeDialog(3);
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
      activity.trackInfoTitle = item.title;
      // Only artist, album and year come from the lookup; a null result still opens dialog 2, with
      // those three blank. The title and description always come from the item, and the Shoutcast
      // field is always blank.
      if (trackinfo != null)
      {
         activity.trackInfoArtist = trackinfo.artist;
         activity.trackInfoAlbum = trackinfo.album;
         activity.trackInfoYear = trackinfo.year;
      } else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.stopRefreshAnimation();
      activity.showDialog(2);
   }

   final Audio305449 activity;
   final AudioItem item;
}
