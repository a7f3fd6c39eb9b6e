package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305726$18 implements Runnable {
	final Audio305726 this$0;
	final AudioItem val$item;

	Audio305726$18(Audio305726 audio305726, AudioItem audioItem) {
		this.this$0 = audio305726;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoItem = null;
		this.this$0.stopRefresh();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
