package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305648$17 implements
		TrackInfoListener {
	final Audio305648 this$0;

	private final AudioItem val$item;

	Audio305648$17(
			Audio305648 audio305648_this,
			AudioItem audioitem) {
		this$0 = audio305648_this;
		val$item = audioitem;
	}

	@Override
	public void onTrackInfo(
			TrackInfo trackinfo) {
		// All fields are cleared before dialog 2 is shown. A null trackinfo gives empty strings
		// rather than nulls. The title and description always come from the item.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.stopRefreshSpinner();
		this$0.showDialog(2);
	}
}
