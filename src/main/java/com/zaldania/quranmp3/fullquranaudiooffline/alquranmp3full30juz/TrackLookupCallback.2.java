/*
 * Connects TrackLookup to the player: a result goes with the item to the static
 * Audio305546.showTrackInfo, and an error only records its message.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackLookupCallback implements TrackLookup.TrackCallback {
	final Audio305546 audioPlayer;
	final AudioItem audioItem;

	TrackLookupCallback(Audio305546 audioPlayer, AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackResult(TrackResult trackResult) {
		Audio305546.showTrackInfo(this.audioPlayer, 
				this.audioItem, trackResult);
	}

	@Override
	public final void onError(String exceptionMessage, int exceptionType) {
		// Only types -3 and -1 keep the message in lastBadHtml; every other type is dropped, and
		// this method shows nothing to the user.
		switch (exceptionType) {
		case -3:
		case -1:
			this.audioPlayer.lastBadHtml = exceptionMessage; 
			break;
		default:
			break;
		}
	}
}
