package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305636TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305636 outer;
	final AudioItem audioItem;

	Audio305636TrackCallback(final Audio305636 screen, final AudioItem audioItem) {
		this.outer = screen;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackMetadata result) {
		// The result is handed to the outer activity together with the item this listener was
		// created for.
		this.outer.onTrackInfoReady(this.audioItem, result);
	}

	@Override
	public final void onError(final String description, final int code) {
		// Only these error codes keep their message.
		switch (code) {
		case -3:
		case -1:
			this.outer.lastBadHtml = description;
			break;
		// Other codes leave lastBadHtml unchanged, so it may still hold an earlier message.
		default:
			break;
		}
	}
}
