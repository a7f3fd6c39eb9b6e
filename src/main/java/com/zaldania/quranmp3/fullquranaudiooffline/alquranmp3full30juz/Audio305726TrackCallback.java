/*
 * Passes a remote track-info lookup back to the activity: a result is shown for the stored item.
 * For error types -3 and -1 the message is kept in the activity's lastBadHtml, and other error
 * types are ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305726TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305726 activity;
	final AudioItem item;

	Audio305726TrackCallback(Audio305726 audio305726, AudioItem audioItem) {
		this.activity = audio305726;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String errorMessage, int errorType) {
		switch (errorType) {
			case -3:
			case -1:
				this.activity.lastBadHtml = errorMessage;
				break;
			default:
				break;
		}
	}
}
