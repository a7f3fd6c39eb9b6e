/*
 * Fills Audio305596's track-info fields from the item's title and description, blanks the rest,
 * then swaps dialog 3 for dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio305596 audio;

	ShowTrackInfoRunnable(Audio305596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.hideBufferingSpinner();
		audio.enableTrackInfoButton();
		audio.trackInfoTitle = item.title;
		// The item supplies no artist, album or year, so these shared fields are blanked to clear
		// values left from an earlier track.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
