package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305578$17 implements TrackInfoListener {
  final Audio305578 this$0;
  final AudioItem val$item;

  Audio305578$17(Audio305578 paramAudio305578, AudioItem paramAudioItem) {
    this$0 = paramAudio305578;
    val$item = paramAudioItem;
  }

  /**
   * Closes dialog 3, fills the track info fields and then opens dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrack = null;
    this$0.trackInfoTitle = val$item.title;
    // A null result still shows the dialog, with artist, album and year blank and title and
    // description taken from the item.
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.stopRefreshAnimation();
    this$0.showDialog(2);
  }
}
