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
		Audio305738.showTrackInfo(audio, item, trackMetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the URL as bad. Other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			audio.lastBadUrl = s;
			break;
		}
	}
}
