package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305517$17 implements TrackInfoListener {
final Audio305517 outer;
final AudioItem item;

	Audio305517$17(Audio305517 paramAudio305517, AudioItem paramAudioItem) {
		this.outer = paramAudio305517;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 2 is shown even when the info is null. In that case artist, album and year are
		// blank.
		this.outer.removeDialog(3);
		Audio305517.access$5100(this.outer);
		// The title and description always come from the item, never from the fetched info.
		this.outer.trackTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.outer.trackArtist = paramTrackInfo.artist;
			this.outer.trackAlbum = paramTrackInfo.album;
			this.outer.trackYear = paramTrackInfo.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		Audio305517.access$4900(this.outer);
		this.outer.showingTrackInfo = true;
		Audio305517.access$5300(this.outer);
		this.outer.showDialog(2);
	}
}
