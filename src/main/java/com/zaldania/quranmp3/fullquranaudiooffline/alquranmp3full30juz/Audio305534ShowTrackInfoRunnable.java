/*
 * Runnable that fills the owning Audio305534's track-info fields from the AudioItem's title and
 * description alone, blanks artist, album, year and shoutcast, then replaces dialog 3 with dialog
 * 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305534ShowTrackInfoRunnable
 implements Runnable
{
	final Audio305534 this_0;

	private final AudioItem audioItem;

	Audio305534ShowTrackInfoRunnable(Audio305534 audio305534, AudioItem audioitem)
	{
		this_0 = audio305534;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		this_0.removeDialog(3);
		// Clearing the task and pending item leaves no lookup marked as outstanding.
		this_0.trackInfoTask = null;
		this_0.pendingTrackItem = null;
		this_0.hideRefreshAction();
		this_0.trackInfoTitle = audioItem.title;
		this_0.trackInfoArtist = "";
		this_0.trackInfoAlbum = "";
		this_0.trackInfoYear = "";
		this_0.trackInfoShoutcast = "";
		this_0.trackInfoDescription = audioItem.description;
		this_0.trackInfoScrollY = 0;
		this_0.showingTrackInfo = true;
		// showingTrackInfo is set first, as in Audio305534TrackInfoListener.
		this_0.showDialog(2);
	}
}
