/*
 * Records track info on Audio305567 and opens dialog 2 to show it. It first closes dialog 3 and
 * clears the pending task and item. The title and description always come from the track; artist,
 * album and year come from the info, or become empty strings when it is null.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Receives the result of a track info request
final class Audio305567TrackInfoListener implements TrackInfoListener {

	final Audio305567 audio;
	final AudioItem track;
	
	Audio305567TrackInfoListener(Audio305567 activity, final AudioItem item) {
		this.audio = activity;
		this.track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = track.title;
		
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			// Clear info
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		// The info view opens scrolled back to the top, with no shoutcast text.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.hideRefreshAction();
		audio.showDialog(2);
	}
}
