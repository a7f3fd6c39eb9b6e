/*
 * Fills Audio305709's track fields from a TrackInfo result and shows dialog 2. It follows the same
 * steps as Audio305709ShowTrackInfoRunnable, except that artist, album and year come from the
 * result.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305709TrackInfoListener implements TrackInfoListener {
	final Audio305709 audio;
	final AudioItem item;

	Audio305709TrackInfoListener(Audio305709 audio2, AudioItem audioItem) {
		audio = audio2;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.hideRefreshProgress();
		audio.showDialog(2);
	}
}
