/*
 * Fills the activity's track info fields from the audio item alone and shows dialog 2, after
 * removing dialog 3 and dropping the pending lookup task and item; artist, album, year and
 * shoutcast are left blank because only the item's title and description are used.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305582ShowTrackInfoRunnable implements Runnable {
	/**
	 * Enclosing activity.
	 */
	final Audio305582 activity;

	/**
	 * Info to display.
	 */
	final AudioItem audioItem;

	Audio305582ShowTrackInfoRunnable(final Audio305582 audio305582, final AudioItem audioitem) {
		this.activity = audio305582;
		this.audioItem = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.hideRefreshing();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Starts the info view at the top rather than at a saved scroll position.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
