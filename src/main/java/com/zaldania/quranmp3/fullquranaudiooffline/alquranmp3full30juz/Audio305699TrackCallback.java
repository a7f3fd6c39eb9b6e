package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305699$16 implements RemoteTrackInfoTask.Listener {
	final Audio305699 this$0;
	final AudioItem val$item;

	Audio305699$16(Audio305699 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(val$item, trackmetadata);
	}

	@Override
	public final void onError(String output, int returnCode) {
		// Only codes -3 and -1 keep the failure output in lastBad7Html; every other failure code
		// is ignored.
		switch (returnCode) {
			case -3:
			case -1:
				this$0.lastBad7Html = output;
				return;
			default:
		}
	}
}
