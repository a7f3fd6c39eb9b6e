package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Receives remote track info for one item and passes metadata to Audio305667.showTrackInfo.
 */
final class Audio305667TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305667 audio;
    final AudioItem item;
	Audio305667TrackCallback(final Audio305667 audio, final AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String filename, final int error) {
		// Only codes -3 and -1 store the filename as lastFailedUri; other codes are ignored.
		switch (error) {
		case -3:
		case -1:
			audio.lastFailedUri = filename;
			break;
		default:
			break;
		}
	}
}
