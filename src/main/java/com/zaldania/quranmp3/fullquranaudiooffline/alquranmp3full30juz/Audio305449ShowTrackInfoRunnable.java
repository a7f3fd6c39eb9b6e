package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305449$18
   implements Runnable
{

   Audio305449$18(Audio305449 audio305449, AudioItem audioitem)
   {
      this$0 = audio305449;
      item = audioitem;
   }

   /**
    * Shows the info dialog from the item alone: title and description, with every other field
    * blank.
    */
   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.trackInfoTask = null;
      this$0.trackInfoItem = null;
      this$0.stopRefreshAnimation();
      this$0.trackInfoTitle = item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      // All fields are set before the dialog is shown.
      this$0.showDialog(2);
   }

   final Audio305449 this$0;
   final AudioItem item;
}
