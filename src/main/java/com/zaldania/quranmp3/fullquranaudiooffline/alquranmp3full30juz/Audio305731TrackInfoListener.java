/*
 * Receives the result of a track-info lookup for one AudioItem and shows it in the owner's dialog
 * 2, after removing dialog 3 and clearing the owner's pending task and track. Title and
 * description come from the item, while artist, album and year come from the TrackInfo, or are
 * blank when the lookup returned null.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305731TrackInfoListener implements TrackInfoListener {
   final Audio305731 owner;
   final AudioItem item;

   Audio305731TrackInfoListener(Audio305731 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.infoTask = null;
      this.owner.pendingTrack = null;
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Shoutcast is blanked on both paths, so a value from an earlier track never carries over.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The fields are filled before the dialog is shown, and dialog 3 is removed before dialog 2
      // is shown last.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.stopRefreshAnimation();
      this.owner.showDialog(2);
   }
}
