/*
 * Receives the outcome of a remote track-info request for one item: a result is passed with that
 * item to audio.showTrackInfo, and an error may record the info URL.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305445TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305445 audio;
	final AudioItem item;

	Audio305445TrackCallback(Audio305445 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String infoUrl, int retryReason) {
		// Only retry reasons -3 and -1 store the URL on audio; other reasons are ignored.
		switch (retryReason) {
			case -3:
			case -1:
				audio.lastInfoUrl = infoUrl;
				break;
		}
	}
}
