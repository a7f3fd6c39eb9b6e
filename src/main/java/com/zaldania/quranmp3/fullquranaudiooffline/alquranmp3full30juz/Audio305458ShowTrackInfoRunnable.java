package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Fills the owner's track info from the item alone, with artist, album and year always blank.
 */
final class Audio305458ShowTrackInfoRunnable implements Runnable
{
	final Audio305458 owner;
	final AudioItem item;

	Audio305458ShowTrackInfoRunnable(Audio305458 owner, AudioItem item)
	{
		this.owner = owner; this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;

		// Here refreshing stops before the fields are set, which is the reverse of the
		// TrackInfoListener path.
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
