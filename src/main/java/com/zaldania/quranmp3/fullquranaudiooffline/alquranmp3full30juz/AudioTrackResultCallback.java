package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Passes fetched metadata to showTrackInfo; on error it may record the URL.
 */
final class AudioTrackResultCallback implements RemoteTrackInfoTask.Listener {
	final Audio305738 audio;
	final AudioItem item;

	AudioTrackResultCallback(Audio305738 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		audio.onTrackInfoReady(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned page in lastBadHtml. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
