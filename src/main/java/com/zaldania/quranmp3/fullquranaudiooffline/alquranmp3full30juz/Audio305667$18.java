package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305667$18 implements Runnable {
	final Audio305667 audio;
    final AudioItem item;
	Audio305667$18(final Audio305667 audio, final AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

	@Override
	public final void run() {
    	audio.removeDialog(3);
        audio.clearTrackDetails();
        audio.refreshTrackViews();
        audio.trackName = item.title;
        audio.artistName = "";
        audio.albumName = "";
        audio.extraInfo = "";
        audio.subtitle = "";
        audio.duration = item.duration;
        audio.updateTrackViews();
        audio.trackLoaded = true;
        audio.showDialog(2);
	}
}
