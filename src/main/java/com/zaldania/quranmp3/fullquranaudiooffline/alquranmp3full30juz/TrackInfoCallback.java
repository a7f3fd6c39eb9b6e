package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Routes fetch results for one item back to the activity.
 */
final class TrackInfoCallback implements RemoteTrackInfoTask.Listener {
	final Audio305456 activity;

	final AudioItem item;

	TrackInfoCallback(final Audio305456 paramActivity, final AudioItem paramItem) {
		this.activity = paramActivity;
		this.item = paramItem;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String paramString, final int errorType) {
		switch (errorType) {
		// Only error types -3 and -1 keep the string in lastBadHtml. Other types are ignored.
		case -3:
		case -1:
			activity.lastBadHtml = paramString;
			break;
		default:
			break;
		}
	}
}
