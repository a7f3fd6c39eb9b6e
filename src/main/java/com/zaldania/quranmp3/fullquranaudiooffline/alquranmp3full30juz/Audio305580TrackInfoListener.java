/*
 * Shows a lookup result for one item. It clears the pending task and item on the activity, takes
 * title and description from the item and artist, album and year from the result, then shows
 * dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305580TrackInfoListener implements TrackInfoListener {
	final Audio305580 activity;
	final AudioItem item;

	Audio305580TrackInfoListener(Audio305580 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;
		
		activity.trackInfoTitle = item.title;
		
		// A null result still opens dialog 2, with artist, album and year set to empty strings, so
		// nothing from an earlier item remains.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		
		// Reset runs after the views are populated, just before dialog 2 is shown.
		activity.collapseRefreshAction();
		
		activity.showDialog(2);
		

	}
}
