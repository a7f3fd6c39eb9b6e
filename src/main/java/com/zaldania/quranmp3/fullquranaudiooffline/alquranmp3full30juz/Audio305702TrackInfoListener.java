/*
 * Handles a TrackInfo result. It removes dialog 3, clears the owner's pending lookup, fills the
 * track-info fields from the item and the result, stops the refresh animation and then shows
 * dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305702TrackInfoListener implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackInfoListener {
	final com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702 owner;
	final com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem item;

	Audio305702TrackInfoListener(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702 audio305702, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem paramAudioItem) {
		this.owner = audio305702;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		// The title and description always come from the item; only artist, album and year come
		// from info.
		owner.trackInfoTitle = this.item.title;

		// A null info sets those three fields to empty strings rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is always cleared and the scroll reset, so values from a previously
		// shown track do not carry over.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.stopRefreshAnimation();
		owner.showDialog(2);
	}
}
