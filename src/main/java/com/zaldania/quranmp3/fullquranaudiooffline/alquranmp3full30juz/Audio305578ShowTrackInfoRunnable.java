package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows the track info dialog with only the item's title and description and every other field
 * blank, using the same dialog steps as the listener path.
 */
final class Audio305578$18 implements Runnable {
  final Audio305578 this$0;
  final AudioItem val$item;

  Audio305578$18(Audio305578 paramAudio305578, AudioItem paramAudioItem) {
    this$0 = paramAudio305578;
    val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrack = null;
    this$0.stopRefreshAnimation();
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
