/*
 * Removes dialog 3, clears the lookup task and item, and stops the refresh spinner. It then shows
 * dialog 2 using only the item's own title and description.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305648ShowTrackInfoRunnable implements
		Runnable {
	final Audio305648 activity;

	private final AudioItem item;

	Audio305648ShowTrackInfoRunnable(Audio305648 audio305648_this,
			AudioItem audioitem) {
		activity = audio305648_this;

		item = audioitem;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = item.title;
		// The other fields are set to empty strings, so values left from a previous track do not
		// show up in the dialog.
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
