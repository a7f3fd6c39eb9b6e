/*
 * Runnable that fills the track-info fields of the given Audio305501 from the AudioItem alone,
 * blanking artist, album, year and shoutcast, then shows dialog 0x00000002.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305501ShowTrackInfoRunnable implements Runnable {

    final Audio305501 audio;
	
	final AudioItem item;
	
    Audio305501ShowTrackInfoRunnable(Audio305501 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run() {
		audio.removeDialog(0x00000003);
		// The pending task and item are cleared first, so the lookup is marked finished before the
		// dialog opens.
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(0x00000002);
	}
}
