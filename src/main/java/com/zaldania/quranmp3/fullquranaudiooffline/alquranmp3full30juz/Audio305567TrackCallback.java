/*
 * Passes a track-info task's result to Audio305567: a success hands the item and metadata to
 * showTrackInfo.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Receives the result of a track info request
final class Audio305567TrackCallback implements RemoteTrackInfoTask.Listener {

	final Audio305567 audio;
	final AudioItem track;
	
	Audio305567TrackCallback(Audio305567 activity, final AudioItem item) {
		this.audio = activity;
		this.track = item;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo) {
    	audio.showTrackInfo(track, trackInfo);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Error types -3 and -1 keep the returned html in lastBad7Html; every other type is
		// ignored.
		switch (errorType) {
			case -3:
			case -1:
				audio.lastBad7Html = html;
				break;
			default:
				break;
		}
	}
}
