/*
 * Relays a remote track-info lookup for one item back to its owning screen, which shows the
 * returned metadata on success.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305496TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305496 owner;
	final AudioItem item;

	Audio305496TrackCallback(Audio305496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on the owner; any other code falls through
		// to an empty default and is ignored.
		switch (code) {
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
		default:
		}
	}
}
