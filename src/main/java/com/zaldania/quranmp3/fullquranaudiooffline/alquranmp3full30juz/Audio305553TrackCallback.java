/*
 * Listener for a remote track-info request that hands a result, together with the item it was made
 * for, to the owner's handleTrackResult.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305553TrackCallback implements RemoteTrackInfoTask.Listener {

	final Audio305553 owner;
	final AudioItem item;

	Audio305553TrackCallback(Audio305553 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		this.owner.handleTrackResult(this.item, result);
	}

	@Override
	public final void onError(String reason, int statusCode) {
		// Only status codes -3 and -1 keep the reason, storing it in the owner's lastBadHtml; all
		// other errors are ignored.
		switch (statusCode) {
			case -3:
			case -1:
				this.owner.lastBadHtml = reason;
				break;
			default:
				break;
		}
	}

}
