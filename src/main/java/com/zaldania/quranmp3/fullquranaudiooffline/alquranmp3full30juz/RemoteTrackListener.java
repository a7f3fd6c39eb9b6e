/*
 * Receives the result of a remote track-info lookup for one item: metadata goes to
 * outer.showStreamInfo, and for status -3 or -1 the description is stored as outer.lastFailedUrl.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class RemoteTrackListener implements RemoteTrackInfoTask.Listener {
	final Audio305511 outer;
	final AudioItem item;

	RemoteTrackListener(Audio305511 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		outer.showStreamInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String description, int status) {
		// Only these two failure codes are remembered
		switch (status) {
		case -3:
		case -1:
			this.outer.lastFailedUrl
			= description;
			break;
		// Other codes are ignored, so lastFailedUrl keeps its earlier value.
		default:
			break;
		}
	}
}
