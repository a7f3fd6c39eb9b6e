/*
 * Forwards a remote track-info lookup for one item: a result goes to showTrackInfo, and for error
 * codes -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackMetadataListener implements RemoteTrackInfoTask.Listener {
	final Audio305622 audio;
	final AudioItem    item;

	TrackMetadataListener(
			final Audio305622 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int resultCode) {
		// Every other result code is ignored.
		switch (resultCode) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}
}
