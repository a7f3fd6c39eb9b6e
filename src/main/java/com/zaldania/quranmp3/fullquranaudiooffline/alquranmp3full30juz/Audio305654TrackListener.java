/*
 * Passes a remote metadata result for one item to the activity's showTrackInfo, and keeps the
 * message of certain errors as the last failed URI.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305654TrackListener implements RemoteTrackInfoTask.Listener {
	final Audio305654 audio;
	final AudioItem item;
	
	Audio305654TrackListener(Audio305654 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String message, int error) {
		switch(error) {
		// Both codes fall through to the same assignment; any other error code changes nothing.
		case -3:
		case -1:
			audio.lastFailedUri = message;
		}
	}
}
