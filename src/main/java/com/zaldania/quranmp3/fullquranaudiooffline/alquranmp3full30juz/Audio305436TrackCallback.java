/*
 * Passes a successful result, together with its item, to onTrackInfoLoaded; on error codes -3 and
 * -1 it only stores the info text in lastBadHtml, and it ignores every other code.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305436TrackCallback implements RemoteTrackInfoTask.Listener {
	Audio305436TrackCallback(Audio305436 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(String info, int error) {
		switch(error) {
			case -3:
			case -1: { this.audio.lastBadHtml = info; }
			break;
		}
	}
	
	@Override
	public final void onResult(TrackMetadata info) { this.audio.onTrackInfoLoaded(this.item, info); }
	
	final Audio305436 audio;
	final AudioItem item;
}
