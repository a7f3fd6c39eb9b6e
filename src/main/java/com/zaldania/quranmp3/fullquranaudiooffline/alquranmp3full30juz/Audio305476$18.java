package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305476$18 implements Runnable {
    final Audio305476 audio;
    final AudioItem item;
    
    Audio305476$18(Audio305476 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3); // wait message dialog
        audio.confirmShowTrackInfo();
        audio.incrementModalCount();
		audio.trackInfoFile = item.uri;
		audio.trackInfoTitle = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoMeta = "";
		audio.trackInfoUrl = item.uri;
        audio.launchShowTrackInfo();
		audio.showingTrackInfo = true;
        audio.showDialog(2); // track info dialog
    }
}
