/*
 * Receives a TrackInfo and fills the activity's track-info fields from the item's title and
 * description and the info's artist, album and year. It first closes dialog 3 and clears the
 * loader task and pending item, then opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305447TrackInfoListener
		implements TrackInfoListener
{
	final Audio305447 activity;

	Audio305447TrackInfoListener(Audio305447 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		
		activity.trackInfoLoaderTask = null;
		activity.trackInfoItem = null;
		
		activity.trackInfoTitle = item.title;
		
		// A null TrackInfo still opens the dialog, with the artist, album and year left empty.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.stopRefreshSpinner();
		activity.showDialog(2);
	}

	final AudioItem item;
}
