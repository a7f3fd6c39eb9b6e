package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows dialog 2 with only the item's title and description; every other field is an empty string.
 */
final class Audio305629ShowTrackInfoRunnable implements Runnable {



final Audio305629 activity;

final AudioItem item;

Audio305629ShowTrackInfoRunnable(Audio305629 audio305629_this, AudioItem audioitem) {
this.activity = audio305629_this;
this.item = audioitem;
}

@Override
public final void run() { this.activity.removeDialog(3);
this.activity.trackInfoTask = null;
this.activity.trackInfoItem = null;
// Refreshing stops before the fields are set, unlike Audio305629TrackInfoListener.
this.activity.stopRefreshAnimation();

// Missing fields are set to empty strings rather than null.

this.activity.trackInfoTitle = this.item.title;
this.activity.trackInfoArtist = "";
this.activity.trackInfoAlbum = "";
this.activity.trackInfoYear = "";
this.activity.trackInfoShoutcast = "";
this.activity.trackInfoDescription = this.item.description;

this.activity.trackInfoScrollY = 0;
this.activity.showingTrackInfo = true;
this.activity.showDialog(2);
}
}
