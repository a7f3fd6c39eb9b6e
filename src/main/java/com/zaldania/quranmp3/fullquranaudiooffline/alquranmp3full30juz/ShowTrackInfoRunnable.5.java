/*
 * Fills the track-info fields of an Audio305622 screen from a playlist item alone, blanking
 * artist, album, year and Shoutcast text, then replaces the loading dialog with the track-info
 * dialog.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio305622 audio;
	final AudioItem    item;

	ShowTrackInfoRunnable(
			final Audio305622 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void run() {
		// dialog 3: track info loading, dialog 2: track info
		audio.removeDialog(3);
		audio.prepareTrackInfo();
		audio.refreshTrackInfo();
		audio.trackInfoTitle  = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear   = "";
		audio.trackInfoShoutcast   = "";
		audio.trackInfoDescription = item.description;
		// The fields are set before bindTrackInfo and showDialog so the dialog shows the new
		// values.
		audio.bindTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
