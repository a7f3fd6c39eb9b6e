/*
 * Callback that, when track info arrives, clears the owner's pending lookup state, fills its
 * track-info fields from the AudioItem and the result, and replaces dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305534TrackInfoListener
 implements TrackInfoListener
{
	final Audio305534 this_0;

	private final AudioItem audioItem;

	Audio305534TrackInfoListener(Audio305534 audio305534, AudioItem audioitem)
	{
		this_0 = audio305534;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this_0.removeDialog(3);
		this_0.trackInfoTask = null;
		this_0.pendingTrackItem = null;
		this_0.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if(trackinfo != null)
		{
			this_0.trackInfoArtist = trackinfo.artist;
			this_0.trackInfoAlbum = trackinfo.album;
			this_0.trackInfoYear = trackinfo.year;
		} else
		{
			this_0.trackInfoArtist = "";
			this_0.trackInfoAlbum = "";
			this_0.trackInfoYear = "";
		}
		this_0.trackInfoShoutcast = "";
		this_0.trackInfoDescription = audioItem.description;
		this_0.trackInfoScrollY = 0;
		this_0.showingTrackInfo = true;
		this_0.hideRefreshAction();
		this_0.showDialog(2);
	}
}
