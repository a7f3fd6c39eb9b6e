/*
 * Shows track info for one item using only its own title and description: it clears the pending
 * request, blanks artist, album, year and shoutcast, then opens dialog 2 in place of dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305752ShowTrackInfoRunnable implements Runnable {
  final Audio305752 outer;
  final AudioItem item;

  Audio305752ShowTrackInfoRunnable(Audio305752 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackInfoItem = null;
    outer.hideRefreshIndicator();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Each item's info opens scrolled to the top.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
