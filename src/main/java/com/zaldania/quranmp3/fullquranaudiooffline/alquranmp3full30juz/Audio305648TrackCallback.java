package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Sends remote metadata to showTrackInfo. Only error codes -1 and -3 keep the error text in
 * lastBadHtml.
 */
final class Audio305648TrackCallback implements
		RemoteTrackInfoTask.Listener {
	final Audio305648 activity;

	private final AudioItem item;

	Audio305648TrackCallback(
			Audio305648 audio305648_this,
			AudioItem audioitem) {
		activity = audio305648_this;
		item = audioitem;
	}

	@Override
	public void onResult(
			TrackMetadata trackmetadata) {
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public void onError(
			String s,
			int i) {
		switch (i) {
		case -1:
		case -3:
			activity.lastBadHtml = s;
			break;
		default:
			return;
		}
	}
}
