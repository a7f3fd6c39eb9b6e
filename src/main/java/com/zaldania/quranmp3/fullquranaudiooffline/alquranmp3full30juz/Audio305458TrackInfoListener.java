package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305458TrackInfoListener implements TrackInfoListener
{
	final Audio305458 owner;
	final AudioItem item;

	Audio305458TrackInfoListener(Audio305458 owner, AudioItem item)
	{
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Clears the owner's pending lookup and fills the track info from the item. Artist, album and year come
		// from trackInfo, or are blank when it is null.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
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
		// Refreshing stops after showingTrackInfo is set, and before the dialog is shown.
		owner.stopRefreshAnimation();
		owner.showDialog(2);
	}
}
