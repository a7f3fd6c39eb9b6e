/*
 * Shows the basic track info dialog for an item that has no remote metadata. It removes dialog 3,
 * clears the pending track-info task, fills the owner's track fields from the item's title and
 * description with the other fields blank, resets the scroll, and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305717ShowTrackInfoRunnable implements Runnable {

  private final Audio305717 owner;
  private final AudioItem item;


  Audio305717ShowTrackInfoRunnable(final Audio305717 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.hideRefreshIcon();
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }


} // end class
