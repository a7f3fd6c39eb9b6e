/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast blank, after it closes dialog 3 and drops the pending task and item.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305532ShowTrackInfoRunnable
	implements Runnable
{

	Audio305532ShowTrackInfoRunnable(Audio305532 audio305532, AudioItem audioitem)
	{
		audio = audio305532;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		// hideRefreshing runs before the fields are filled, whereas Audio305532TrackInfoListener
		// calls it afterwards.
		audio.hideRefreshing();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio305532 audio;
	private final AudioItem item;
}
