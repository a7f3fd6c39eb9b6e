package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305709$17 implements TrackInfoListener {
	final Audio305709 audio;
	final AudioItem item;

	Audio305709$17(Audio305709 audio2, AudioItem audioItem) {
		audio = audio2;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Removes dialog 3, resets the track info and fills it in. A null result leaves artist,
		// album and year empty. Shoutcast is always cleared before dialog 2 is shown.
		audio.removeDialog(3);
		Audio305709.resetTrackInfo(audio);
		audio.trackTitle = item.title;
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
		Audio305709.applyTrackInfoText(audio);
		audio.showingTrackInfo = true;
		Audio305709.updateTrackInfoDisplay(audio);
		audio.showDialog(2);
	}
}
