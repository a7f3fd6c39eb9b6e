package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305496$17 implements TrackInfoListener {
	final Audio305496 owner;
	final AudioItem item;

	Audio305496$17(Audio305496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Audio305496.access$5100(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null info clears artist, album and year to empty strings, so values from an earlier
		// track do not show.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		// The shoutcast field is always cleared, and the description always comes from the item.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio305496.access$4900(this.owner);
		this.owner.showingTrackInfo = true;
		Audio305496.access$5300(this.owner);
		this.owner.showDialog(2);
	}
}
