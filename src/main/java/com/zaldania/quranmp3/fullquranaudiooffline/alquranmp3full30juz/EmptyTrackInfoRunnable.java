/*
 * Fills the player's track-info fields from the audio item alone, setting artist, album, year and
 * shoutcast to empty strings. It then clears the pending lookup task and item, stops the refresh
 * animation and swaps dialog 3 for dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio305546 audioPlayer;
	final AudioItem audioItem;
	
	EmptyTrackInfoRunnable(Audio305546 audioPlayer, AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		this.audioItem = audioItem; 
	}

	@Override
	public final void run() {
		this.audioPlayer.removeDialog(3);
		this.audioPlayer.trackInfoTask = null;
		this.audioPlayer.gettingTrackItem = null;
		this.audioPlayer.stopRefreshAnimation();
		this.audioPlayer.trackInfoTitle = 
				this.audioItem.title; 
		this.audioPlayer.trackInfoArtist = ""; 
		this.audioPlayer.trackInfoAlbum = ""; 
		this.audioPlayer.trackInfoYear = ""; 
		this.audioPlayer.trackInfoShoutcast = ""; 
		this.audioPlayer.trackInfoDescription = 
				this.audioItem.description; 
		// Resets the scroll position so the info starts at the top.
		this.audioPlayer.trackInfoScrollY = 0;
		this.audioPlayer.showingTrackInfo = true; 
		this.audioPlayer.showDialog(2);
	}
}
