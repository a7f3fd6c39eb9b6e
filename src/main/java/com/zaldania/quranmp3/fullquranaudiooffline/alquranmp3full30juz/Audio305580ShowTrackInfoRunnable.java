/*
 * Opens Audio305580's info dialog for an item without fetched metadata. It keeps only the item's
 * title and description and blanks the other text fields.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305580ShowTrackInfoRunnable implements Runnable {
	final Audio305580 activity;
	final AudioItem item;

	Audio305580ShowTrackInfoRunnable(Audio305580 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;
		
		// collapseRefreshAction runs after the request fields are cleared and before any track
		// field is set.
		activity.collapseRefreshAction();
		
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
