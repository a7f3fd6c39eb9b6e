package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305517$18 implements Runnable {
final Audio305517 outer;
final AudioItem item;

	Audio305517$18(Audio305517 paramAudio305517, AudioItem paramAudioItem) {
		this.outer = paramAudio305517;
		this.item = paramAudioItem;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
	 * are cleared.
	 */
	public final void run() {
		this.outer.removeDialog(3);
		Audio305517.access$5100(this.outer);
		Audio305517.access$5300(this.outer);
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		Audio305517.access$4900(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
