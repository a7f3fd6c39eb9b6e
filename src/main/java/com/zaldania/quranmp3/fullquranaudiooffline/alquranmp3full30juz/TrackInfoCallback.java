/*
 * Listener that passes a successful result, together with the stored item, to
 * activity.showTrackInfo. On error it keeps the returned HTML in activity.lastBadHtml for error
 * types -3 and -1 only.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoCallback implements RemoteTrackInfoTask.Listener {
	final Audio305456 activity;

	final AudioItem item;

	TrackInfoCallback(final Audio305456 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String html, final int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		// For any other error type, lastBadHtml keeps its previous value.
		default:
			break;
		}
	}
}
