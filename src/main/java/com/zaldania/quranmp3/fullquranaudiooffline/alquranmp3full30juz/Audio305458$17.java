package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305458$17 implements TrackInfoListener
{
	final Audio305458 owner;
	final AudioItem item;

	Audio305458$17(Audio305458 owner, AudioItem item)
	{
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Clears the owner's track info and fills it from the item. Artist, album and year come
		// from trackInfo, or are blank when it is null.
		owner.removeDialog(3);
		Audio305458.stopRefreshAnimation(owner);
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

		Audio305458.refreshList(owner);

		owner.showingTrackInfo = true;
		// Expands the playlist after refreshList and after setting showingTrackInfo, and before
		// showing the dialog.
		Audio305458.expandPlaylist(owner);
		owner.showDialog(2);
	}
}
