/*
 * Receives the outcome of a remote track info lookup for one AudioItem: a result is passed with
 * the item to the activity's showTrackInfo, while status codes -1 and -3 keep the error response
 * text in lastBadHtml and other codes are ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class RemoteTrackInfoCallback implements RemoteTrackInfoTask.Listener {
	
	final Audio305713 audio;
	final AudioItem item;
	
	RemoteTrackInfoCallback(Audio305713 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(String errorResponse, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				//Keep the last response received for these errors
				audio.lastBadHtml = errorResponse;
				break;
		}
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
}
