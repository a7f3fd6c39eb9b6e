/*
 * Handles a finished track lookup: it clears audio's pending task and item, copies the item's
 * title and description plus the lookup's artist, album and year into audio, then shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305445TrackInfoListener implements TrackInfoListener {
	final Audio305445 audio;
	final AudioItem item;

	Audio305445TrackInfoListener(Audio305445 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so the dialog never gets
		// nulls for them.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Scroll is reset so each new track info opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.stopRefreshAnimation();
		audio.showDialog(2);

	}
}
