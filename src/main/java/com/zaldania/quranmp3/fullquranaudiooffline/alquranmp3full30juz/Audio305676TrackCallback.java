package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305676TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305676 activity;
	final AudioItem item;

	Audio305676TrackCallback(Audio305676 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata m) {
		activity.showTrackInfo(item, m);
	}

	@Override
	public final void onError(String message, int status) {
		// Only statuses -3 and -1 keep the message as lastBadHtml. All other errors are ignored.
		switch (status) {
			case -3:
			case -1:
				activity.lastBadHtml = message;
				break;
		}
	}
}
