/*
 * Opens dialog 2 for one item when the lookup produced no metadata. It first removes dialog 3,
 * clears the activity's infoTask and trackInfoItem, and hides the refresh indicator.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305744ShowTrackInfoRunnable implements Runnable {
	final Audio305744 activity;
	final AudioItem item;

	Audio305744ShowTrackInfoRunnable(Audio305744 param, AudioItem audio) {
		activity = param;
		item = audio;
	}

	@Override
	public final void run() {
	    // This is the no-metadata path: only the title and description are filled before dialog 2
	    // opens.
	    activity.removeDialog(3);

	    activity.infoTask = null;
	    activity.trackInfoItem = null;

	    activity.hideRefreshIndicator();

	    activity.trackInfoTitle = item.title;
	    // Artist, album, year and shoutcast are set to empty strings, so an earlier track's values
	    // are overwritten.
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;

	    activity.showingTrackInfo = true;

	    activity.showDialog(2);
	}
}
