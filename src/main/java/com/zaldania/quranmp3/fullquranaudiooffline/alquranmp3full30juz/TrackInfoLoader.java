/*
 * Handles a RemoteTrackInfoTask outcome for one item: metadata goes to owner.showTrackInfo, an
 * error with code -1 or -3 stores its url in lastTrackUrl, and other codes are dropped.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoLoader implements RemoteTrackInfoTask.Listener {
	final Audio305444 owner;
	final AudioItem	item;

	TrackInfoLoader(Audio305444 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(final TrackMetadata meta) {
		owner.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(final String url, final int code) {
		switch (code) {
		case -3:
		case -1:
			owner.lastTrackUrl = url;
			break;
		default:
			break;
		}
	}
}
