package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305629$17 implements TrackInfoListener {



final Audio305629 this$0;

final AudioItem val$item;

Audio305629$17(Audio305629 audio305629_this, AudioItem audioitem) {
this.this$0 = audio305629_this;
this.val$item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) { this.this$0.removeDialog(3);
this.this$0.trackInfoTask = null;
this.this$0.trackInfoItem = null;

// Missing fields are set to empty strings rather than null.

this.this$0.trackInfoTitle = this.val$item.title;

// A null trackInfo still opens the dialog, with artist, album and year set to empty strings.
if (trackInfo != null) {
this.this$0.trackInfoArtist = trackInfo.artist;
this.this$0.trackInfoAlbum = trackInfo.album;
this.this$0.trackInfoYear = trackInfo.year;
} else { this.this$0.trackInfoArtist = "";
this.this$0.trackInfoAlbum = "";
this.this$0.trackInfoYear = ""; }

this.this$0.trackInfoShoutcast = "";
this.this$0.trackInfoDescription = this.val$item.description;
this.this$0.trackInfoScrollY = 0;
this.this$0.showingTrackInfo = true;
// Here refreshing stops after the fields are filled, the reverse of the order in
// Audio305629$18.
this.this$0.stopRefreshAnimation();
this.this$0.showDialog(2);
}
}
