package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305693$16 implements RemoteTrackInfoTask.Listener {
	final Audio305693 this$0;
	final AudioItem val$a;

	Audio305693$16(Audio305693 audio, AudioItem audioitem) {
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(val$a, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are dropped.
		switch (i) {
			case -3:
			case -1:
				this$0.lastBadHtml = s;
				break;
			default:
				break;
		}
	}
}
