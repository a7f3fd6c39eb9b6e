package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305717$17 implements TrackInfoListener {

  private final Audio305717 owner;
  private final AudioItem item;


  Audio305717$17(final Audio305717 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo ti) {
    owner.removeDialog(3);
    owner.hideRefreshSpinner();
    owner.trackInfoTitle = item.title;
    // A null ti clears artist, album and year so values from a previous track are not shown.
    if (ti != null) {
      owner.trackInfoArtist = ti.artist;
      owner.trackInfoAlbum = ti.album;
      owner.trackInfoYear = ti.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfo();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }


} // end class
