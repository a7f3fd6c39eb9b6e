package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305449$17
   implements TrackInfoListener
{

   Audio305449$17(Audio305449 audio305449, AudioItem audioitem)
   {
      this$0 = audio305449;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      this$0.removeDialog(3);
      this$0.trackInfoTask = null;
      this$0.trackInfoItem = null;
      this$0.trackInfoTitle = item.title;
      // A null result still opens the info dialog, using the item's title and description with
      // empty artist, album and year.
      if (trackinfo != null)
      {
         this$0.trackInfoArtist = trackinfo.artist;
         this$0.trackInfoAlbum = trackinfo.album;
         this$0.trackInfoYear = trackinfo.year;
      } else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.stopRefreshAnimation();
      // Every field is set before showDialog, so the dialog is built from them.
      this$0.showDialog(2);
   }

   final Audio305449 this$0;
   final AudioItem item;
}
