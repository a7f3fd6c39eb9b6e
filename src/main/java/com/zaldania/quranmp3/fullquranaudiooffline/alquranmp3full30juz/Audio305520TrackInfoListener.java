/*
 * Handles a finished track-info lookup by copying its artist, album and year onto the activity
 * alongside the item's own title and description, then clearing infoTask and pendingItem, removing
 * dialog 3 and showing dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305520TrackInfoListener implements TrackInfoListener
{
	Audio305520TrackInfoListener(Audio305520 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with the three fields set to empty strings
		// rather than left over from the previous item.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.stopRefreshAnimation();
		activity.showDialog(2);
	}

	final Audio305520 activity;
	final AudioItem item;
}
