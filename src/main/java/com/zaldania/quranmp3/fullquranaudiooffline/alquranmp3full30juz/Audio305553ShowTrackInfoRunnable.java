/*
 * Runnable that shows the owner's track-info dialog using only the item's title and description:
 * it removes dialog 3, clears the owner's pending track-info task and item, stops the refresh
 * animation, blanks artist, album, year and shoutcast, resets the scroll, and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305553ShowTrackInfoRunnable implements Runnable {

	final Audio305553 owner;
	final AudioItem item;

	Audio305553ShowTrackInfoRunnable(Audio305553 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.stopRefreshAnimation();
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
	    this.owner.trackShoutcast = "";
	    this.owner.trackDescription = this.item.description;
	    this.owner.trackInfoScrollY = 0;

	    this.owner.showingTrackInfo = true;
	    this.owner.showDialog(2);
	}

}
