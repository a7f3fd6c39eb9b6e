/*
 * Receives fetched track info: it drops the pending task and item, fills the title, description
 * and tag fields, resets scrolling, stops the refresh animation, and shows dialog 2 in place of
 * dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoReceiver implements TrackInfoListener {
	final AudioItem item;
	final Audio305596 audio;

	TrackInfoReceiver(Audio305596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing only the item's title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.stopRefreshAnimation();
		audio.showDialog(2);
	}
}
