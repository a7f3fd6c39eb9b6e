/*
 * Receives track info for one audio item, stores it in the activity's track-info fields, clears
 * the pending task and item, and then opens dialog 2 to show the result.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305636TrackInfoListener implements TrackInfoListener {
	final Audio305636 outer;
	final AudioItem audioItem;
	
	Audio305636TrackInfoListener(final Audio305636 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackItem = null;
		this.outer.trackInfoTitle = this.audioItem.title;
		// A null result still opens the dialog, but with artist, album and year left blank.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// In this listener, hideRefresh runs only after every field is filled, just before dialog
		// 2 opens.
		this.outer.hideRefresh();
		this.outer.showDialog(2);
	}
}
