/*
 * Shows the track dialog for an item using only its own title and description. It first removes
 * dialog 3, clears the pending item and task, and blanks the artist, album, year and shoutcast
 * fields.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305709ShowTrackInfoRunnable implements Runnable {
	final Audio305709 audio;
	final AudioItem item;

	Audio305709ShowTrackInfoRunnable(Audio305709 audio2, AudioItem audioItem) {
		audio = audio2;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.hideRefreshProgress();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// The scroll offset is reset so the dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
