package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305667TrackInfoListener implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackInfoListener {
	final Audio305667 audio;
    final AudioItem item;
	Audio305667TrackInfoListener(final Audio305667 audio, final AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

	/**
	 * Artist, album and year come from trackInfo, or are blanked when it is null. The title
	 * and description always come from the item. Refreshing stops after showingTrackInfo is set.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
		final boolean hasInfo = trackInfo != null;
        audio.trackInfoTitle = item.title;
        if(hasInfo) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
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
