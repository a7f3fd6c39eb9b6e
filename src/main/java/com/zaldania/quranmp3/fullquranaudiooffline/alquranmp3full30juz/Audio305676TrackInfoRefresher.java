/*
 * Fallback that closes dialog 3, clears the pending track-info task and shows dialog 2 with only
 * the item's title and description, leaving the artist, album, year and shoutcast fields empty and
 * resetting the scroll position.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305676TrackInfoRefresher implements Runnable {
	final Audio305676 activity;
	final AudioItem item;
	
	Audio305676TrackInfoRefresher(Audio305676 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.hideRefreshProgress();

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
