/*
 * Opens dialog 2 for one item without fetched metadata. It removes dialog 3, drops the pending
 * task and item, stops the refresh indicator, and fills only the title and description from the
 * item.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305726ShowTrackInfoRunnable implements Runnable {
	final Audio305726 activity;
	final AudioItem item;

	Audio305726ShowTrackInfoRunnable(Audio305726 audio305726, AudioItem audioItem) {
		this.activity = audio305726;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.stopRefresh();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll position starts at zero for each newly shown track.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
