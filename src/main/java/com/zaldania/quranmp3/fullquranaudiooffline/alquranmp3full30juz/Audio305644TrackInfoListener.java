/*
 * Fills the activity's track-info fields after a lookup for one item, then opens dialog 2; title
 * and description always come from the item, while artist, album and year come from the result.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305644TrackInfoListener implements TrackInfoListener {

	final Audio305644 audio;
	final AudioItem item;
	
	Audio305644TrackInfoListener(Audio305644 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo pData) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so an earlier
		// track's values are not shown.
		if (pData != null) {
			audio.trackInfoArtist = pData.artist;
			audio.trackInfoAlbum = pData.album;
			audio.trackInfoYear = pData.year;
		} else {						
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.hideRefreshing();
		audio.showDialog(2);
	}

}
