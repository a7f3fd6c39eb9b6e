/*
 * Run as a task, fills the owner's track-info fields from the item alone, blanking artist, album,
 * year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305661ShowTrackInfoRunnable implements Runnable {
	final Audio305661		 owner;
	final AudioItem item;
	
	
	Audio305661ShowTrackInfoRunnable (final Audio305661 _owner, final AudioItem _item)
	{
		super();
		owner = _owner;
		item = _item;
	}
	
	
	@Override
	public final void run()
	{
		// removeDialog drops the cached dialog 3, so a later showDialog(3) builds it anew.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
