/*
 * Opens dialog 2 for one AudioItem without any looked-up data. It closes dialog 3, clears the task
 * and the pending item, and fills only the title and description from the item. Artist, album,
 * year and the shoutcast field are left empty.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class AudioTrackInfoRunnable implements Runnable {
	final Audio305738 audio;
	final AudioItem item;

	AudioTrackInfoRunnable(Audio305738 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
