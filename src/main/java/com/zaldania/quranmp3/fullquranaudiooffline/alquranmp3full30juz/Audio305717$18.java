package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows dialog 2 using only the item's own title and description, with every fetched field blank.
 */
final class Audio305717$18 implements Runnable {

  private final Audio305717 owner;
  private final AudioItem item;


  Audio305717$18(final Audio305717 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.hideRefreshSpinner();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }


} // end class
