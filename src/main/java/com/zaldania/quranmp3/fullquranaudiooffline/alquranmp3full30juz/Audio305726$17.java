package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305726$17 implements TrackInfoListener {
	final Audio305726 this$0;
	final AudioItem val$item;

	Audio305726$17(Audio305726 audio305726, AudioItem audioItem) {
		this.this$0 = audio305726;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio305726.clearTrackInfo(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		Audio305726.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio305726.resetTrackInfoState(this.this$0);
		this.this$0.showDialog(2);
	}
}
