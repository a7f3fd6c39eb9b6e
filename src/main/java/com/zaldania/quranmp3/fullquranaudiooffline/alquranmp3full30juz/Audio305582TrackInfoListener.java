/*
 * Takes a track info result for one audio item, clears the pending lookup and dialog 3, then fills
 * the activity's track info fields and shows dialog 2; title and description always come from the
 * item itself, while artist, album and year come from the result.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305582TrackInfoListener implements TrackInfoListener {
	/**
	 * Enclosing activity.
	 */
	final Audio305582 activity;

	/**
	 * Item for which to display info.
	 */
	final AudioItem audioItem;

	Audio305582TrackInfoListener(final Audio305582 audio305582, final AudioItem audioitem) {
		this.activity = audio305582;
		this.audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = audioItem.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.hideRefreshing();
		activity.showDialog(2);
	}
}
