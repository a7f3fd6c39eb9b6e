package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Sends remote metadata to showTrackInfo. Only error codes -1 and -3 keep the error text in
 * lastBadHtml.
 */
final class Audio305648$16 implements
		RemoteTrackInfoTask.Listener {
	final Audio305648 this$0;

	private final AudioItem val$item;

	Audio305648$16(
			Audio305648 audio305648_this,
			AudioItem audioitem) {
		this$0 = audio305648_this;
		val$item = audioitem;
	}

	@Override
	public void onResult(
			TrackMetadata trackmetadata) {
		this$0.showTrackInfo(val$item, trackmetadata);
	}

	@Override
	public void onError(
			String s,
			int i) {
		switch (i) {
		case -1:
		case -3:
			this$0.lastBadHtml = s;
			break;
		default:
			return;
		}
	}
}
