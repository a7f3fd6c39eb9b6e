/*
 * Listener that, on receiving track info, removes dialog 3, clears the owner's pending task
 * fields, fills the track-info fields from the item and the TrackInfo, then hides the refresh item
 * and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305608TrackInfoListener
  implements TrackInfoListener
{
  final Audio305608 owner;
  final AudioItem item;
  
  Audio305608TrackInfoListener(Audio305608 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackInfo = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year set to empty strings.
    if (ti != null)
    {
      this.owner.trackInfoArtist = ti.artist;
      this.owner.trackInfoAlbum = ti.album;
      this.owner.trackInfoYear = ti.year;
    }
    else
    {
    	this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoYear = "";
    }
    // The shoutcast field is cleared in both branches, and the description always comes from the
    // item.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The scroll position is reset before showDialog(2), so the dialog opens at the top.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.hideRefreshMenuItem();
    this.owner.showDialog(2);
  }
}
