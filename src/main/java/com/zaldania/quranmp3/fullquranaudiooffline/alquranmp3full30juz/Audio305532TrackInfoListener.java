/*
 * Completes a track-info request for one AudioItem: it removes dialog 3, clears the pending task
 * and item on Audio305532, fills the track-info fields from the result and the item, resets the
 * scroll position and then shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305532TrackInfoListener
	implements TrackInfoListener
{

	Audio305532TrackInfoListener(Audio305532 audio305532, AudioItem audioitem)
	{
		audio = audio305532;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of null; the shoutcast field is emptied on both paths.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.hideRefreshing();
		audio.showDialog(2);
	}

	private final Audio305532 audio;
	private final AudioItem item;
}
