/*
 * Shows the track-info dialog for an item using only its own title and description. It first
 * clears the activity's pending task, pending item and refresh action.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305699ShowTrackInfoRunnable implements Runnable {
	final Audio305699 activity;
	final AudioItem item;

	Audio305699ShowTrackInfoRunnable(Audio305699 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are emptied so that nothing from an earlier track
		// shows.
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
