package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Receives the result of a track info request for an item.
 */
final class TrackInfoRequestCallback implements RemoteTrackInfoTask.Listener {
	final Audio305669 owner;
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner  The owner of this listener.
	 * @param item   The item whose info should be shown.
	 */
	TrackInfoRequestCallback(final Audio305669 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(final TrackMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(final String urlString, final int statusCode) {
		// The URL is stored only for codes -3 and -1. Other codes are ignored, and no dialog or
		// message is shown for them.
		switch (statusCode) {
		case -3:
		case -1:
			// Remembers the URL of the failed request.
			owner.lastFailedUrl = urlString;
			break;
		default:
			break;
		}
	}
}
