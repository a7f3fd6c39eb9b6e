package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Shows the audio item without any extra track info.
final class Audio305636$18 implements Runnable {
	final Audio305636 outer;
	final AudioItem audioItem;
	
	Audio305636$18(final Audio305636 this$0, final AudioItem audioItem) {
		this.outer = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Unlike the track-info listener, access$5300 runs here before the fields are filled.
		this.outer.removeDialog(3);
		Audio305636.access$5100(this.outer);
		Audio305636.access$5300(this.outer);
		this.outer.trackTitle = this.audioItem.title;
		// Blank strings clear any values left from a previously shown track.
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackDescription = this.audioItem.description;
		Audio305636.access$4900(this.outer);
		this.outer.showTrackInfo = true;
		this.outer.showDialog(2);
	}
}
