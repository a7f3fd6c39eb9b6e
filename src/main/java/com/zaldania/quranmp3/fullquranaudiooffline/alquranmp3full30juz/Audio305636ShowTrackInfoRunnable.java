package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Shows the audio item without any extra track info.
final class Audio305636ShowTrackInfoRunnable implements Runnable {
	final Audio305636 outer;
	final AudioItem audioItem;
	
	Audio305636ShowTrackInfoRunnable(final Audio305636 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Unlike the track-info listener, hideRefresh runs here before the fields are filled.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackItem = null;
		this.outer.hideRefresh();
		this.outer.trackInfoTitle = this.audioItem.title;
		// Blank strings clear any values left from a previously shown track.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
