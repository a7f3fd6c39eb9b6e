package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305501$18 implements Runnable {

    final Audio305501 audio;
	
	final AudioItem item;
	
    Audio305501$18(Audio305501 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run() {
		// Same result as a loaded info with no data: every field except title and description is
		// cleared before dialog 2 is shown.
		audio.removeDialog(0x00000003);
		Audio305501.access$5100(audio);
		Audio305501.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio305501.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(0x00000002);
	}
}
