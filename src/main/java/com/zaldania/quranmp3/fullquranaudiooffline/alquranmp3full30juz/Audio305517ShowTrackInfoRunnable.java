/*
 * Shows the track info dialog for one item with no fetched tag data, filling the same fields that
 * Audio305517TrackInfoListener fills.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305517ShowTrackInfoRunnable implements Runnable {
final Audio305517 outer;
final AudioItem item;

	Audio305517ShowTrackInfoRunnable(Audio305517 paramAudio305517, AudioItem paramAudioItem) {
		this.outer = paramAudio305517;
		this.item = paramAudioItem;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
	 * are cleared.
	 */
	public final void run() {
		this.outer.removeDialog(3);
		// The task and pending item are set to null before the dialog opens.
		this.outer.trackInfoTask = null;
		this.outer.trackInfoItem = null;
		// The refresh animation stops before the fields are written, while
		// Audio305517TrackInfoListener stops it after setting showingTrackInfo.
		this.outer.stopRefreshAnimation();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The scroll offset resets to 0, so dialog 2 starts at the top.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
