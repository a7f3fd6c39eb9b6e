/*
 * Runnable that replaces dialog 3 with dialog 2, filled only from the AudioItem's own title and
 * description, with artist, album, year and shoutcast blanked. access$4900 runs after every
 * trackInfo field is set, so it sees the new values.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoRunnable implements Runnable {
   final Audio305495 activity;
   final AudioItem   item;

   ShowTrackInfoRunnable (Audio305495 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run () {
      activity.removeDialog(3);
      Audio305495.access$5100(activity);
      Audio305495.access$5300(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio305495.access$4900(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
