/*
 * Runnable that ends a pending track-info lookup on the owner. It removes progress dialog 3,
 * forgets the task and pending item, and collapses the refresh action. It then opens dialog 2,
 * filled from the item.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305496ShowTrackInfoRunnable implements Runnable {
	final Audio305496 owner;
	final AudioItem item;

	Audio305496ShowTrackInfoRunnable(Audio305496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's title and description, with every other track-info
		// field set to empty.
		this.owner.removeDialog(3);
		// Both are cleared before dialog 2 opens, so the lookup counts as finished.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.collapseRefreshAction();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
