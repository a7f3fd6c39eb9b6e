/*
 * Listener bound to one item for a remote metadata lookup. A result is passed with that item to
 * the owner's showTrackInfo, and an error at most records the URL on the owner.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305731TrackCallback implements RemoteTrackInfoTask.Listener {
   final Audio305731 owner;
   final AudioItem item;

   Audio305731TrackCallback(Audio305731 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only codes -3 and -1 record the URL in lastBadUrl. Other codes are ignored.
      switch (errorCode) {
         case -3:
         case -1:
            this.owner.lastBadUrl = url;
            return;
         default:
      }
   }
}
