package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305629TrackInfoListener implements TrackInfoListener {



final Audio305629 activity;

final AudioItem item;

Audio305629TrackInfoListener(Audio305629 audio305629_this, AudioItem audioitem) {
this.activity = audio305629_this;
this.item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) { this.activity.removeDialog(3);
this.activity.trackInfoTask = null;
this.activity.trackInfoItem = null;

// Missing fields are set to empty strings rather than null.

this.activity.trackInfoTitle = this.item.title;

// A null trackInfo still opens the dialog, with artist, album and year set to empty strings.
if (trackInfo != null) {
this.activity.trackInfoArtist = trackInfo.artist;
this.activity.trackInfoAlbum = trackInfo.album;
this.activity.trackInfoYear = trackInfo.year;
} else { this.activity.trackInfoArtist = "";
this.activity.trackInfoAlbum = "";
this.activity.trackInfoYear = ""; }

this.activity.trackInfoShoutcast = "";
this.activity.trackInfoDescription = this.item.description;
this.activity.trackInfoScrollY = 0;
this.activity.showingTrackInfo = true;
// Here refreshing stops after the fields are filled, the reverse of the order in
// Audio305629ShowTrackInfoRunnable.
this.activity.stopRefreshAnimation();
this.activity.showDialog(2);
}
}
