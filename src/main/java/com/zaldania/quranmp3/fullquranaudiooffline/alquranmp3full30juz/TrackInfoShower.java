/*
 * Receives a track info lookup result for one item; it closes dialog 3, clears the pending task
 * and item, and fills the dialog 2 fields from the item's title and description plus the artist,
 * album and year from trackInfo. A null trackInfo leaves those three empty, and the shoutcast
 * field is always empty here.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoShower implements TrackInfoListener {
	final Audio305444 owner;
	final AudioItem item;

	TrackInfoShower(Audio305444 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The showing flag is set before refreshing stops, which comes after the fields are
		// filled.
		owner.trackInfoShowing = true;
		owner.stopRefreshAnimation();
		owner.showDialog(2);
	}
}
