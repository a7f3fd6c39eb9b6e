package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Bound to one item; metadata is shown for that item only.
 */
final class Audio305726$16 implements RemoteTrackInfoTask.Listener {
	final Audio305726 this$0;
	final AudioItem val$item;

	Audio305726$16(Audio305726 audio305726, AudioItem audioItem) {
		this.this$0 = audio305726;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onError(String errorMessage, int errorType) {
		// Only error types -3 and -1 keep the message in lastBadHtml; all other types are ignored.
		switch (errorType) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = errorMessage;
				break;
			default:
				break;
		}
	}
}
