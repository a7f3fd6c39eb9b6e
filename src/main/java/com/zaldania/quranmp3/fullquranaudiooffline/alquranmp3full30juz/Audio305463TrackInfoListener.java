/*
 * Fills the owner's track-info fields from one item and, when present, the looked-up TrackInfo,
 * then stops the refresh animation and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305463TrackInfoListener implements TrackInfoListener {
	final Audio305463 owner;
	final AudioItem item;

	Audio305463TrackInfoListener(Audio305463 audio305463, AudioItem audioItem) {
		this.owner = audio305463;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed and the lookup is cleared before the fields for dialog 2
		// are filled in.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year as empty strings, so values from an
		// earlier track are not shown.
		if (trackinfo != null) {
			this.owner.trackInfoArtist = trackinfo.artist;
			this.owner.trackInfoAlbum = trackinfo.album;
			this.owner.trackInfoYear = trackinfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast text is always empty here, and the description always comes from the item, not
		// the lookup.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Scrolling starts at the top for each new track shown.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.stopRefreshAnimation();
		owner.showDialog(2);
	}
}
