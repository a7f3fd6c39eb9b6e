/*
 * Shows dialog 2 for one item with only its title and description, after clearing the pending
 * request and dialog 3; artist, album, year and shoutcast are blanked so nothing from an earlier
 * item remains.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305654ShowDialogTask implements Runnable {
	final Audio305654 audio;
	final AudioItem item;
	
	Audio305654ShowDialogTask(Audio305654 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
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
		audio.showDialog(2);
	}
}
