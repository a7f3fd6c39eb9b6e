/*
 * Handles a remote track lookup for one item: a result goes straight to showTrackInfoDialog, and
 * for error types -3 and -1 the raw content is kept in lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305644TrackCallback implements RemoteTrackInfoTask.Listener {
	
	final Audio305644 audio;
	final AudioItem item;
	
	Audio305644TrackCallback(Audio305644 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata pData) {
		audio.showTrackInfoDialog(item, pData);
	}

	@Override
	public final void onError(String pRawContent, int pErrorType) {
		switch (pErrorType) {
		case -3:
		case -1:
			audio.lastBadHtml = pRawContent;
			break;
		// Other error types are dropped with no feedback from this callback.
		default:
			break;
		}
	}

}
