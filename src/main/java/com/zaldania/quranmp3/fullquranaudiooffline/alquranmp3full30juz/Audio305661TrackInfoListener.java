/*
 * Receives track info for one AudioItem, clears the owner's pending request and removes dialog 3,
 * copies the item's title and description and the TrackInfo's artist, album and year into the
 * owner, resets the scroll position, stops the refresh animation and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305661TrackInfoListener implements TrackInfoListener {
	final Audio305661		 owner;
	final AudioItem item;
	
	
	Audio305661TrackInfoListener (final Audio305661 _owner, final AudioItem _item)
	{
		super();
		owner = _owner;
		item = _item;
	}
	
	
	@Override
	public final void onTrackInfo (final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.stopRefreshAnimation();
		owner.showDialog(2);
	}
}
