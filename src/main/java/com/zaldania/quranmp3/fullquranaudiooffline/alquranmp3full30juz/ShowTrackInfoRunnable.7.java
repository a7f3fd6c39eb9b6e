package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows the track info dialog for an item without further track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio305669 owner;
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner  The owner of this Runnable.
	 * @param item   The item whose info should be shown.
	 */
	ShowTrackInfoRunnable(final Audio305669 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		// prepareTrackInfoDialog runs before the fields are filled here, whereas
		// TrackInfoLoadedListener calls it after updateTrackInfoViews. Keep this in mind when
		// reordering.
		owner.removeDialog(3);
		Audio305669.resetTrackInfoState(owner);
		Audio305669.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio305669.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
