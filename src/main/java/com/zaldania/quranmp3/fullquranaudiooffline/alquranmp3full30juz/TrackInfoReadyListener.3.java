/*
 * Listener that fills the activity's trackInfo fields from the AudioItem, plus the artist, album
 * and year when track info arrived, and then shows dialog 2. Unlike ShowTrackInfoRunnable, it
 * calls access$5300 after the fields are set.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoReadyListener implements TrackInfoListener {
   final Audio305495 activity;
   final AudioItem   item;

   TrackInfoReadyListener (Audio305495 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo (TrackInfo trackInfo) {
      activity.removeDialog(3);
      Audio305495.access$5100(activity);
      activity.trackInfoTitle = item.title;
      // A null result still opens the dialog, with an empty artist, album and year, instead of
      // taking a failure path.
      if (trackInfo != null) {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      }
      else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio305495.access$4900(activity);
      activity.showingTrackInfo = true;
      Audio305495.access$5300(activity);
      activity.showDialog(2);
   }
}
