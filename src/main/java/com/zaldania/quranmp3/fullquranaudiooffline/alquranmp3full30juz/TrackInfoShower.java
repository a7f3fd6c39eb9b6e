package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoShower implements TrackInfoListener {
	final Audio305444 owner;
	final AudioItem item;

	TrackInfoShower(Audio305444 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 opens. A null trackInfo blanks artist, album and
		// year.
		owner.removeDialog(3);
		Audio305444.clearTrackInfo(owner);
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
		Audio305444.refreshTrackInfoDisplay(owner);
		// The showing flag is set before updateTrackInfoViews, which runs after the fields are
		// filled.
		owner.trackInfoShowing = true;
		Audio305444.updateTrackInfoViews(owner);
		owner.showDialog(2);
	}
}
