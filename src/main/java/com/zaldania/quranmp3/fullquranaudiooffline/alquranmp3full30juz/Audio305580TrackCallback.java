/*
 * Relays a remote track lookup for one item: a result goes to the activity's showTrackInfo with
 * the stored item, and an error keeps its text only for codes -3 and -1.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305580TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305580 activity;
	final AudioItem item;

	Audio305580TrackCallback(Audio305580 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onError(String bad, int error) {
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = bad;
			break;

		}
		
	}

	@Override
	public final void onResult(TrackMetadata trackInfo) {
				
		activity.showTrackInfo(item, trackInfo);
	}
}
