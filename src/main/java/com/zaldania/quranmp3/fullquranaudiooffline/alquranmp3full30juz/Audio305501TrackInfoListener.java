/*
 * TrackInfoListener that clears the pending lookup on Audio305501, copies the item's title and
 * description and the info's artist, album and year into its track-info fields, and then shows
 * dialog 0x00000002.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305501TrackInfoListener implements TrackInfoListener {

    final Audio305501 audio;
	
	final AudioItem item;
	
    Audio305501TrackInfoListener(Audio305501 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(0x00000003);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null info sets empty strings rather than nulls, so the three fields are set on every
		// call.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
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
		audio.showDialog(0x00000002);
	}
}
