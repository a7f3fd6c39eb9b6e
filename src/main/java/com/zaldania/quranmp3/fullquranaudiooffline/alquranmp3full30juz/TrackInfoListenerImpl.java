/*
 * Takes the result of a track-info lookup for one item and shows it in the Audio305622 track-info
 * dialog. It clears the pending task and item, takes title and description from the item, and
 * takes artist, album and year from the result, blanking them when the result is null.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoListenerImpl implements TrackInfoListener {
	final AudioItem    item;
	final Audio305622 audio;

	TrackInfoListenerImpl(final Audio305622 audio, final AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// dialog 3: track info loading, dialog 2: track info
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo!=null) {
			audio.trackInfoArtist      = trackInfo.artist;
			audio.trackInfoAlbum       = trackInfo.album;
			audio.trackInfoYear        = trackInfo.year;
		}
		else {
			audio.trackInfoArtist      = "";
			audio.trackInfoAlbum       = "";
			audio.trackInfoYear        = "";
		}
		audio.trackInfoShoutcast   = "";
		audio.trackInfoDescription = item.description;
		// Resets the scroll so the new info opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.hideRefreshProgress();
		audio.showDialog(2);
	}
}
