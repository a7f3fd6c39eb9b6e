package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305636$17 implements TrackInfoListener {
	final Audio305636 outer;
	final AudioItem audioItem;
	
	Audio305636$17(final Audio305636 this$0, final AudioItem audioItem) {
		this.outer = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first, and dialog 2 is shown last once all fields are set.
		this.outer.removeDialog(3);
		Audio305636.access$5100(this.outer);
		this.outer.trackTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackGenre = trackInfo.genre;
		} else {
			// A null trackInfo falls back to empty strings, so no field keeps values from a
			// previous track.
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		this.outer.trackComment = "";
		this.outer.trackDescription = this.audioItem.description;
		Audio305636.access$4900(this.outer);
		this.outer.showTrackInfo = true;
		Audio305636.access$5300(this.outer);
		this.outer.showDialog(2);
	}
}
