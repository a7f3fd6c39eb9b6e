/*
 * Runnable that opens the owner's dialog 2 for an item using only its title and description. It
 * first clears the pending task state and the refresh indicator, and sets the artist, album, year
 * and shoutcast fields to empty.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305608ShowInfoRunnable
  implements Runnable
{
  final Audio305608 owner;
  final AudioItem item;
  
  Audio305608ShowInfoRunnable(Audio305608 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
	  // The loading dialog, task and refresh indicator are stopped before the info dialog is shown.
	  this.owner.removeDialog(3);
	  this.owner.trackInfoTask = null;
  this.owner.pendingTrackInfo = null;
	  this.owner.hideRefreshMenuItem();
	  this.owner.trackInfoTitle = this.item.title;
	  // Empty strings, not null, are stored for the fields the item does not supply.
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
