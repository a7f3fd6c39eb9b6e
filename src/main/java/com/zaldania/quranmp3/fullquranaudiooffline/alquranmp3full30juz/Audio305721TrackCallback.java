/*
 * Receives the outcome of a remote track-info request for one audio item and passes it to the
 * activity: a result is shown with that item, while an error with code -3 or -1 stores the
 * returned string as lastFailedUri.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305721TrackCallback implements RemoteTrackInfoTask.Listener {

	final Audio305721 activity;
	
	final AudioItem item;

	Audio305721TrackCallback(Audio305721 audio305721, AudioItem audioitem){
		activity = audio305721;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error) {

		// Codes other than -3 and -1 are ignored.
		switch (error) {	
		case -3:
		case -1:
			activity.lastFailedUri = html;
			break;
		default:
			break;
		}	
	}
}
