/*
 * Listener that takes a track info lookup result for one item and shows it in dialog 2. It first
 * removes dialog 3 and clears the activity's pending task and item.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305721TrackInfoListener implements TrackInfoListener {

	final Audio305721 activity;
	
	final AudioItem item;

	Audio305721TrackInfoListener(Audio305721 audio305721, AudioItem audioitem){
		activity = audio305721;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle  = item.title;
		// A null result is not treated as an error: artist, album and year become empty strings
		// and the dialog still opens.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The views are refreshed before dialog 2 opens, so it shows the new fields.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.stopRefreshAnimation();
		activity.showDialog(2);
	}
}
