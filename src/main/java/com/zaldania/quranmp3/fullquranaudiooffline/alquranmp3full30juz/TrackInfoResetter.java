/*
 * Shows dialog 2 for an item without fetched track info: it closes dialog 3, clears the pending
 * task and item, and fills the fields only from the item's own title and description, blanking the
 * rest and scrolling to the top.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoResetter implements Runnable {
	final Audio305444 owner;
	final AudioItem item;

	TrackInfoResetter(Audio305444 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		// Unlike TrackInfoShower, refreshing stops right after clearing, before the title and
		// showing flag are set.
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
