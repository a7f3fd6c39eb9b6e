package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows the track info dialog for an item, filled with the given track info
 * if any.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio305669 owner;
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner  The owner of this listener.
	 * @param item   The item whose info should be shown.
	 */
	TrackInfoLoadedListener(final Audio305669 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// A null trackInfo still shows dialog 2, with artist, album and year blank.
		owner.removeDialog(3);
		Audio305669.resetTrackInfoState(owner);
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
		// The Shoutcast field and description do not depend on trackInfo. The description always
		// comes from the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio305669.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio305669.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
