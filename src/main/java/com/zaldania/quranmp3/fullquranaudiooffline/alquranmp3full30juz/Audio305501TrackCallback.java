/*
 * Listener that passes a track-info result, with its AudioItem, on to Audio305501.showTrackInfo.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305501TrackCallback implements RemoteTrackInfoTask.Listener {

    final Audio305501 audio;
	
	final AudioItem item;
	
    Audio305501TrackCallback(Audio305501 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onResult(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

    @Override
    public final void onError(String html, int status) {
		// Only status codes -3 and -1 keep the HTML; any other code leaves lastBadHtml as it was.
		switch (status) {
		case 0xFFFFFFFD:
		case 0xFFFFFFFF:
			audio.lastBadHtml = html;
			break;
		}
	}
}
