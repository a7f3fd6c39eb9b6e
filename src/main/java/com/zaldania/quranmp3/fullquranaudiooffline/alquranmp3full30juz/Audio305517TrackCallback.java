/*
 * Hands the outcome of a remote track-info lookup for one AudioItem back to its Audio305517: a
 * result goes to showTrackInfo, and error codes -1 and -3 store the failed URI.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305517TrackCallback implements RemoteTrackInfoTask.Listener {
final Audio305517 outer;
final AudioItem item;

	Audio305517TrackCallback(Audio305517 paramAudio305517, AudioItem paramAudioItem) {
		this.outer = paramAudio305517;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackMetadata paramTrackMetadata) {
		this.outer.showTrackInfo(this.item, paramTrackMetadata);
	}

	@Override
	public final void onError(String paramString, int error) {
		switch (error) {
			// Any other error code returns without touching lastFailedUri.
			default:
				return;
			case -3:
			case -1:
		}
		this.outer.lastFailedUri = paramString;
	}
}
