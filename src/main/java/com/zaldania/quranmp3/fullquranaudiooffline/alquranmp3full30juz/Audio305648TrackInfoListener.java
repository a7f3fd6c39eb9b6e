/*
 * Takes the result of a track-info lookup for one AudioItem and moves it into the activity's
 * track-info fields. It removes dialog 3, clears the pending task and item, copies title and
 * description from the item, resets the scroll position, stops the refresh spinner and then shows
 * dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305648TrackInfoListener implements
		TrackInfoListener {
	final Audio305648 activity;

	private final AudioItem item;

	Audio305648TrackInfoListener(
			Audio305648 audio305648_this,
			AudioItem audioitem) {
		activity = audio305648_this;
		item = audioitem;
	}

	@Override
	public void onTrackInfo(
			TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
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
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.stopRefreshSpinner();
		activity.showDialog(2);
	}
}
