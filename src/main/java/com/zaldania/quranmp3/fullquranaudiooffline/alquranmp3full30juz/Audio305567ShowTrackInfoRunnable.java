/*
 * Opens Audio305567's info dialog without fetched metadata. It closes dialog 3, drops the pending
 * task and item, and calls hideRefreshAction before it fills the fields.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows the info dialog with only the track's title and description, blanking every other field.
 */
final class Audio305567ShowTrackInfoRunnable implements Runnable {

	final Audio305567 audio;
	final AudioItem track;
	
	Audio305567ShowTrackInfoRunnable(Audio305567 activity, final AudioItem item) {
		this.audio = activity;
		this.track = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		// Here hideRefreshAction runs before the fields are set. The listener calls it after them,
		// just before showDialog.
		audio.hideRefreshAction();
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
