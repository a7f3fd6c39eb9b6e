/*
 * Passes RemoteTrackInfoTask results to Audio305596.showTrackInfo with the requested item; for
 * errors -3 and -1 it records the URI in lastFailedUri and ignores other codes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackResultCallback implements RemoteTrackInfoTask.Listener {
	final AudioItem item;
	final Audio305596 audio;

	TrackResultCallback(Audio305596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int error) {
		switch (error) {
		case -3:
		case -1:
			audio.lastFailedUri = uri;
			break;
		default:
			break;
		}
	}
}
