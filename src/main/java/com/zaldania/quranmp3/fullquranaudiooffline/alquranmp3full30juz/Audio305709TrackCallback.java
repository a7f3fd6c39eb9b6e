/*
 * Passes a remote track-info result to Audio305709.showTrackInfo together with the item. Error
 * codes -3 and -1 store the URL in lastBadHtml, and other codes do nothing.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305709TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305709 audio;
	final AudioItem item;

	Audio305709TrackCallback(Audio305709 audio2, AudioItem audioItem) {
		audio = audio2;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int error) {
		switch(error) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}
}
