package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Referenced classes of package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz:
//            RemoteTrackInfoTask, Audio305452, TrackMetadata, AudioItem

final class Audio305452$16 implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.RemoteTrackInfoTask.Listener {

	final AudioItem item;
	final Audio305452 this$0;

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		// Passes the metadata on to the outer Audio305452 together with the item it was requested
		// for.
		this$0.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {

			// Only codes -3 and -1 store the message in lastBadHtml; all other codes are
			// ignored.
			case -3:
			case -1:
				// Keep the error message for these error codes
				this$0.lastBadHtml = s;
				break;
			default:
				break;
		}
	}

	Audio305452$16(Audio305452 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

}
