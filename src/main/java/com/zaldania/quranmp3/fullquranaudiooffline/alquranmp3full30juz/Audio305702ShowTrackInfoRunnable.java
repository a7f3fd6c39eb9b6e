/*
 * Shows the track-info dialog using only the item's own title and description, with the artist,
 * album, year and shoutcast fields blank, after removing dialog 3 and clearing the owner's pending
 * lookup state.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305702ShowTrackInfoRunnable implements Runnable {
	final com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702 owner;
	final com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem item;

	Audio305702ShowTrackInfoRunnable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702 audio305702, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem paramAudioItem) {
		this.owner = audio305702;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// The pending task and item are cleared and the refresh animation is stopped before the
		// fields are filled. The scroll position is reset to the top.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
