/*
 * Fallback for Audio305693 that clears the pending lookup and opens dialog 2 with only the item's
 * title and description.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305693ShowTrackInfoRunnable implements Runnable {
	final Audio305693 activity;
	final AudioItem item;

	Audio305693ShowTrackInfoRunnable(Audio305693 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		// The refresh item is hidden before the fields are set; the listener hides it just before
		// showDialog(2).
		activity.hideRefreshItem();
		activity.trackInfoTitle = item.title;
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
