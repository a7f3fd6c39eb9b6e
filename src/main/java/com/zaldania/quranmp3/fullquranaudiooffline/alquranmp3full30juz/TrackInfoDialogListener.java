/*
 * Shows the info dialog once a track-info lookup finishes. It clears the activity's references to
 * the lookup and fills the fields from the item and the result. The scroll position is reset, the
 * refresh animation is stopped, and dialog 2 is shown.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoDialogListener implements TrackInfoListener {
	
	TrackInfoDialogListener(Audio305477 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;
		activity.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.stopRefreshAnimation();
		activity.showDialog(2);
	}

	final Audio305477 activity;
	final AudioItem item;
}
