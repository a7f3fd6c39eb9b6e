package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Referenced classes of package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz:
//            RemoteTrackInfoTask, Audio305452, TrackMetadata, AudioItem

final class Audio305452TrackCallback implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.RemoteTrackInfoTask.Listener {

	final AudioItem item;
	final Audio305452 activity;

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		// Passes the metadata on to the outer Audio305452 together with the item it was requested
		// for.
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {

			// Only codes -3 and -1 store the message in lastBadHtml; all other codes are
			// ignored.
			case -3:
			case -1:
				// Keep the error message for these error codes
				activity.lastBadHtml = s;
				break;
			default:
				break;
		}
	}

	Audio305452TrackCallback(Audio305452 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

}
