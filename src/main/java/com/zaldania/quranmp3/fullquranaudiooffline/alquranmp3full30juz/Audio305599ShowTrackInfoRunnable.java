/*
 * Runnable that fills the activity's track-info fields from the item's own title and description,
 * blanks artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305599ShowTrackInfoRunnable implements Runnable 
{
	final Audio305599 audio;
	final AudioItem item;

	Audio305599ShowTrackInfoRunnable(Audio305599 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		// The refresh spinner is stopped before the fields are set.
		audio.collapseRefreshAction();

		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;

		// Scroll resets to the top for each newly shown item.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
