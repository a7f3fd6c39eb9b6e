package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305699$17 implements TrackInfoListener {
	final Audio305699 this$0;
	final AudioItem val$item;

	Audio305699$17(Audio305699 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		// Null track info blanks artist, album and year so that values from an earlier track are
		// not left showing.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The views are refreshed and showingTrackInfo is set before the dialog is prepared and
		// shown.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.hideRefreshAction();
		this$0.showDialog(2);
	}
}
