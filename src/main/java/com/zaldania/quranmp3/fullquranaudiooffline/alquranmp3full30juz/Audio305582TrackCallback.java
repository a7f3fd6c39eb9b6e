package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Receives the result of a track lookup for an audio item.
 */
final class Audio305582TrackCallback implements RemoteTrackInfoTask.Listener {
	/**
	 * Enclosing activity.
	 */
	final Audio305582 activity;

	/**
	 * Item for which info was requested.
	 */
	final AudioItem audioItem;

	Audio305582TrackCallback(final Audio305582 audio305582, final AudioItem audioitem) {
		this.activity = audio305582;
		this.audioItem = audioitem;
	}

	@Override
	public final void onError(final String s, final int statusCode) {
		// Only status codes -3 and -1 keep the returned text as lastBadHtml; every other code is
		// ignored.
		switch (statusCode) {
		case -3:
		case -1:
			activity.lastBad7Html = s;
			break;

		default:
			break;
		}
	}

	@Override
	public final void onResult(final TrackMetadata details) {
		// The lookup result is handed to the activity for the same item.
		activity.showTrackInfo(audioItem, details);
	}
}
