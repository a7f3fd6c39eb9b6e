/*
 * Callback that fills the activity's track-info fields when a lookup ends: title and description
 * come from the item, artist, album and year from trackInfo (blank when it is null), then dialog 3
 * is removed and dialog 2 shown.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305599TrackInfoListener implements TrackInfoListener 
{
	final Audio305599 audio;
	final AudioItem item;

	Audio305599TrackInfoListener(Audio305599 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;

		audio.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The refresh action collapses only after the fields are set, the reverse of the order in
		// the show-info runnable.
		audio.collapseRefreshAction();
		audio.showDialog(2);
	}
}
