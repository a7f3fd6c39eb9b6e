/*
 * Callback run when track info for an item arrives. It clears the activity's pending request,
 * copies the item's title and description and the info's artist, album and year into the activity,
 * then replaces one dialog with another.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305744TrackInfoListener implements TrackInfoListener {
	final Audio305744 activity;
	final AudioItem item;

	Audio305744TrackInfoListener(Audio305744 param, AudioItem audio) {
		activity = param;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
	    activity.removeDialog(3);
	    activity.infoTask = null;
	    activity.trackInfoItem = null;

	    activity.trackInfoTitle = item.title;
	    // A null info blanks the three fields instead of keeping values from an earlier track.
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

	    activity.hideRefreshIndicator();
	    activity.showDialog(2);
	}
}
