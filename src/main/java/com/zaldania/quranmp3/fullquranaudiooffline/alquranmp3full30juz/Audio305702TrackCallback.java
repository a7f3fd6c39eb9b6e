/*
 * Listens for RemoteTrackInfoTask results. A metadata result is passed with its item to
 * owner.showTrackInfoDialog, and for error types -3 and -1 the server string is stored in
 * owner.lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305702TrackCallback implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.RemoteTrackInfoTask.Listener {
	final com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702 owner;
	final com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem item;

	Audio305702TrackCallback(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702 audio305702, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem paramAudioItem) {
		this.owner = audio305702;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onResult(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackMetadata result) {
		owner.showTrackInfoDialog(this.item, result);
	}
	
	@Override
	public final void onError(String remoteServer, int errorType) {
		// Any other error type does nothing and leaves lastBadHtml as it was.
		switch (errorType) {
		case -3:
		case -1:
			owner.lastBadHtml = remoteServer;
			break;
		}
	}
}
