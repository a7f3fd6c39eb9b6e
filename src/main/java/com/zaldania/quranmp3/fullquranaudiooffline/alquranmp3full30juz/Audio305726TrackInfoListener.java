/*
 * Listener that fills the activity's track info fields from a lookup result for one item and opens
 * dialog 2. The title and description always come from the item, and the shoutcast field is always
 * cleared.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305726TrackInfoListener implements TrackInfoListener {
	final Audio305726 activity;
	final AudioItem item;

	Audio305726TrackInfoListener(Audio305726 audio305726, AudioItem audioItem) {
		this.activity = audio305726;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Without a result, artist, album and year are set to empty strings, so no earlier track's
		// values remain.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.stopRefresh();
		this.activity.showDialog(2);
	}
}
