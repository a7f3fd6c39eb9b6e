/*
 * Ties one AudioItem to a RemoteTrackInfoTask request of Audio305744. A result goes to
 * showTrackInfo together with that item, and an error only updates a field on the activity.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305744TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305744 activity;
	final AudioItem item;

	Audio305744TrackCallback(Audio305744 param, AudioItem audio) {
		activity = param;
		item = audio;
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -1 and -3 keep the error text. Other codes are ignored.
		switch (errorCode) {
			case -1:
			case -3:
			  activity.lastBadHtml = error;
		      break;
		}
	}

	@Override
	public final void onResult(TrackMetadata info) {
		activity.showTrackInfo(item, info);
	}
}
