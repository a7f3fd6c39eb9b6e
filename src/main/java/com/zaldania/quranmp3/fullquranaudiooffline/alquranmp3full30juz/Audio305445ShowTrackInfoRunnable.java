/*
 * Runnable that closes dialog 3 and shows dialog 2 on Audio305445, filling the track-info fields
 * from the item's title and description only and blanking the rest, so nothing from an earlier
 * track remains.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305445ShowTrackInfoRunnable implements Runnable {
	final Audio305445 audio;
	final AudioItem item;

	Audio305445ShowTrackInfoRunnable(Audio305445 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Zero starts the new text at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
