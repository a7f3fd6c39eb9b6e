/*
 * Opens dialog 2 for one item when no metadata is available. It uses only the item's title and
 * description, after removing dialog 3 and clearing the pending lookup.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305721ShowTrackInfoRunnable implements Runnable {

	final Audio305721 activity;
	
	final AudioItem item;

	Audio305721ShowTrackInfoRunnable(Audio305721 audio305721, AudioItem audioitem){
		activity = audio305721;
		item = audioitem;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(3);
		
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.stopRefreshAnimation();
		activity.trackInfoTitle  = item.title;
		// Empty strings overwrite any artist, album and year left from an earlier track.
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
