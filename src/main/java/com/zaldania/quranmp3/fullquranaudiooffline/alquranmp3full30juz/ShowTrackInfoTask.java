/*
 * Runnable that fills the activity's track-info fields from only the item's title and description,
 * blanks artist, album, year and shoutcast, and then shows dialog 2 after removing dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoTask implements Runnable {
	final Audio305456 activity;

	final AudioItem item;

	ShowTrackInfoTask(final Audio305456 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		// Unlike TrackInfoLoadedListener, refreshing stops here before the fields change.
		this.activity.stopRefreshAnimation();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Reset so that the dialog opens scrolled to the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Comes last because the dialog reads the fields set above.
		this.activity.showDialog(2);
	}
}
