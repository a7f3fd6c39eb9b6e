/*
 * Forwards a RemoteTrackInfoTask result with its AudioItem to the activity's showTrackInfo; on
 * error codes -1 and -3 it keeps the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305552RemoteCallback implements RemoteTrackInfoTask.Listener {
	
	final Audio305552 outer;
	final AudioItem item;
	
	Audio305552RemoteCallback(Audio305552 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		outer.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -1:
			case -3:
				outer.lastBadHtml = html;
		}
	}
}
