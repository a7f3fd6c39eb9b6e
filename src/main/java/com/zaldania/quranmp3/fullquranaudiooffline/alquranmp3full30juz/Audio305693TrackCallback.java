/*
 * Passes a remote lookup's outcome for one item back to Audio305693, and sends a success to
 * showTrackInfo with the same item.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305693TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305693 activity;
	final AudioItem item;

	Audio305693TrackCallback(Audio305693 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are dropped.
		switch (i) {
			case -3:
			case -1:
				// A later -3 or -1 error overwrites any text stored earlier.
				activity.lastBadHtml = s;
				break;
			default:
				break;
		}
	}
}
