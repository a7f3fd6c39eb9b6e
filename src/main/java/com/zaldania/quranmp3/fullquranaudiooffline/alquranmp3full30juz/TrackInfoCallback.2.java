/*
 * Hands the result of a remote track-info lookup to the activity, along with the item it was made
 * for.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoCallback implements RemoteTrackInfoTask.Listener {
	
	TrackInfoCallback(Audio305477 audio305477, AudioItem audioItem) {
		super();
		this.activity = audio305477;
		trackInfoTask = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		activity.onTrackMetadata(trackInfoTask, result);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
		switch (errorCode) {
		
		case -3:
		case -1:
			activity.lastBadHtml = errorMessage;
		}
	}

	final Audio305477 activity;
	final AudioItem trackInfoTask;
}
