package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305648$18 implements
		Runnable {
	final Audio305648 this$0;

	private final AudioItem val$item;

	Audio305648$18(Audio305648 audio305648_this,
			AudioItem audioitem) {
		this$0 = audio305648_this;

		val$item = audioitem;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		this$0.stopRefreshSpinner();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
