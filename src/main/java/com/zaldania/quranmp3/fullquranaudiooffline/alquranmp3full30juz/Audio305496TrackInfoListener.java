/*
 * Fills the owner's track-info fields when a lookup finishes, then swaps dialog 3 for dialog 2. It
 * clears the pending task and item, takes the title and description from the item, and takes the
 * artist, album and year from the result.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305496TrackInfoListener implements TrackInfoListener {
	final Audio305496 owner;
	final AudioItem item;

	Audio305496TrackInfoListener(Audio305496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result blanks the artist, album and year, so values from an earlier track are not
		// shown with this one.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.collapseRefreshAction();
		this.owner.showDialog(2);
	}
}
