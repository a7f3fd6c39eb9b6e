/*
 * Shows track details for an item without remote metadata: closes dialog 3, clears the pending
 * track-info request, fills the track-info fields from the item's title and description with the
 * rest blank, then opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305443ShowTrackInfoRunnable implements Runnable {
  final Audio305443 audio;
  final AudioItem item;


  Audio305443ShowTrackInfoRunnable(Audio305443 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackInfoItem = null;
    audio.collapseRefreshAction();

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
