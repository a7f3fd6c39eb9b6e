package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305667$17 implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackInfoListener {
	final Audio305667 audio;
    final AudioItem item;
	Audio305667$17(final Audio305667 audio, final AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

	/**
	 * Artist, album and extra info come from trackInfo, or are blanked when it is null. The title
	 * and duration always come from the item. updateTrackViews runs before trackLoaded is set, and
	 * refreshTrackViews runs after.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
        audio.clearTrackDetails();
		final boolean hasInfo = trackInfo != null;
        audio.trackName = item.title;
        if(hasInfo) {
            audio.artistName = trackInfo.artist;
            audio.albumName = trackInfo.album;
            audio.extraInfo = trackInfo.extraInfo;
        }
        else {
            audio.artistName = "";
            audio.albumName = "";
            audio.extraInfo = "";
        }
		audio.subtitle = "";
        audio.duration = item.duration;
        audio.updateTrackViews();
        audio.trackLoaded = true;
        audio.refreshTrackViews();
        audio.showDialog(2);
	}

}
