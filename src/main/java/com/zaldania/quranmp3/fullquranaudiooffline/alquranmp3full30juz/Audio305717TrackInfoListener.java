/*
 * Receives one item's track lookup result, copies it into the owner's track info fields along with
 * the item's own title and description, and then replaces progress dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305717TrackInfoListener implements TrackInfoListener {

  private final Audio305717 owner;
  private final AudioItem item;


  Audio305717TrackInfoListener(final Audio305717 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo ti) {
    owner.removeDialog(3);
    owner.hideRefreshIcon();
    owner.trackTitle = item.title;
    // A null ti clears artist, album and year so values from a previous track are not shown.
    if (ti != null) {
      owner.trackArtist = ti.artist;
      owner.trackAlbum = ti.album;
      owner.trackYear = ti.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    // The shoutcast section is blanked on every result, whatever ti holds.
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // The lookup task and item are cleared once a result has arrived.
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    owner.showDialog(2);
  }


} // end class
