/*
 * Shows the track info dialog for one audio item: clears the pending track-info request, fills the
 * activity's fields from the item and the fetched info, stops the refresh animation, then swaps
 * dialog 3 for dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305654InfoListener implements TrackInfoListener {
	final Audio305654 audio;
	final AudioItem item;
	
	Audio305654InfoListener(Audio305654 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		
		// Null info blanks artist, album and year, so no values from an earlier item carry over
		// into the dialog.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
			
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
		audio.showDialog(2);
	}
}
