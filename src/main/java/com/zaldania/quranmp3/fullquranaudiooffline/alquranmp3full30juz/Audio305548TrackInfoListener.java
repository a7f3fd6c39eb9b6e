/*
 * Handles a track-info result by clearing the activity's pending lookup state and filling its
 * track-info fields before showing dialog 2; artist, album and year come from the result, while
 * title and description come from the album item.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305548TrackInfoListener
	implements TrackInfoListener
{
	final Audio305548 activity;
	final AudioItem album;

	Audio305548TrackInfoListener(Audio305548 activity, AudioItem album)
	{
		super();
		this.activity = activity;
		this.album = album;
	}

	/**
	 * @see com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackInfoListener#onTrackInfo(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		
		activity.trackInfoTitle = album.title;
		
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if	(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else	{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = album.description;
		
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.stopRefreshAnimation();
		activity.showDialog(2);
	}
}
