/*
 * Receives track info for one AudioItem and copies it into the owning Audio305517's trackInfo
 * fields before showing dialog 2 in place of dialog 3. The title and description always come from
 * the item, while the artist, album and year come from the TrackInfo, or become empty strings when
 * it is null.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305517TrackInfoListener implements TrackInfoListener {
final Audio305517 outer;
final AudioItem item;

	Audio305517TrackInfoListener(Audio305517 paramAudio305517, AudioItem paramAudioItem) {
		this.outer = paramAudio305517;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.outer.removeDialog(3);
		// Clears the pending task and item, so the owner no longer treats this lookup as running.
		this.outer.trackInfoTask = null;
		this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// Resets the scroll so the newly shown info starts at the top.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.stopRefreshAnimation();
		this.outer.showDialog(2);
	}
}
