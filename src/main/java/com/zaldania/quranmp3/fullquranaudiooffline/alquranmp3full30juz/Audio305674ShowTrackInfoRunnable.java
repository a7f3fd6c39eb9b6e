/*
 * Runnable that replaces dialog 3 with track-info dialog 2 for one item, using only the item's own
 * title and description. It first clears the pending info request and stops the progress refresh.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305674ShowTrackInfoRunnable implements Runnable
{
	final Audio305674 audio;

	final AudioItem item;

	Audio305674ShowTrackInfoRunnable(Audio305674 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
			// Remove dialog 3 before displaying the track info
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingInfoItem = null;

		audio.stopRefreshProgress();

		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from a previously shown track do
		// not carry over, and the scroll position is reset to the top.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
