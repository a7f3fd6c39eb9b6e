/*
 * Fills the owner's track-info fields from an AudioItem alone, clearing the pending info request
 * and stopping the refresh animation, then swaps dialog 3 for dialog 2. Artist, album, year and
 * shoutcast are blanked because no fetched info is used, and the scroll position resets to the
 * top.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305731ShowTrackInfoRunnable implements Runnable {
   final Audio305731 owner;
   final AudioItem item;

   Audio305731ShowTrackInfoRunnable(Audio305731 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.infoTask = null;
      this.owner.pendingTrack = null;
      this.owner.stopRefreshAnimation();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
