package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoResetter implements Runnable {
	final Audio305444 owner;
	final AudioItem item;

	TrackInfoResetter(Audio305444 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio305444.clearTrackInfo(owner);
		// Unlike TrackInfoShower, views are updated right after clearing, before the title and
		// showing flag are set.
		Audio305444.updateTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio305444.refreshTrackInfoDisplay(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
