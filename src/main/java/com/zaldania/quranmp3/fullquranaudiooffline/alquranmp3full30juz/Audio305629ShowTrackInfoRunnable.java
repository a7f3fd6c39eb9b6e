package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows dialog 2 with only the item's title and description; every other field is an empty string.
 */
final class Audio305629$18 implements Runnable {



final Audio305629 this$0;

final AudioItem val$item;

Audio305629$18(Audio305629 audio305629_this, AudioItem audioitem) {
this.this$0 = audio305629_this;
this.val$item = audioitem;
}

@Override
public final void run() { this.this$0.removeDialog(3);
this.this$0.trackInfoTask = null;
this.this$0.trackInfoItem = null;
// Refreshing stops before the fields are set, unlike Audio305629$17.
this.this$0.stopRefreshAnimation();

// Missing fields are set to empty strings rather than null.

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
