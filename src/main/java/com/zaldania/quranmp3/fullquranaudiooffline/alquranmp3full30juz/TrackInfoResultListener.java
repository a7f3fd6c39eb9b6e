/*
 * Receives a lookup's TrackInfo and fills the player's track-info fields: title and description
 * come from the audio item, and artist, album and year come from the result. It then clears the
 * pending task and item, stops the refresh animation and swaps dialog 3 for dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoResultListener implements TrackInfoListener {
	final Audio305546 audioPlayer;
	final AudioItem audioItem;
	
	TrackInfoResultListener(Audio305546 audioPlayer, AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audioPlayer.removeDialog(3);
		this.audioPlayer.trackInfoTask = null;
		this.audioPlayer.gettingTrackItem = null;
		this.audioPlayer.trackInfoTitle = 
				this.audioItem.title; 
		
		// A null result still shows the dialog, with the same blank fields that
		// EmptyTrackInfoRunnable sets.
		if (trackInfo != null) {
			this.audioPlayer.trackInfoArtist = trackInfo.artist; 
			this.audioPlayer.trackInfoAlbum = trackInfo.album; 
			this.audioPlayer.trackInfoYear = trackInfo.year; 
		} else {
			this.audioPlayer.trackInfoArtist = ""; 
			this.audioPlayer.trackInfoAlbum = ""; 
			this.audioPlayer.trackInfoYear = ""; 
		}

		this.audioPlayer.trackInfoShoutcast = ""; 
		this.audioPlayer.trackInfoDescription = 
				this.audioItem.description; 
		this.audioPlayer.trackInfoScrollY = 0;
		this.audioPlayer.showingTrackInfo = true; 
		this.audioPlayer.stopRefreshAnimation();
		this.audioPlayer.showDialog(2);
	}
}
