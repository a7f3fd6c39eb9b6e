package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305439ShowTrackInfoRunnable
  implements Runnable
{
  final Audio305439 activity;
  final AudioItem item;

  Audio305439ShowTrackInfoRunnable(Audio305439 paramAudio305439, AudioItem paramAudioItem)
  {
    this.activity = paramAudio305439;
    this.item = paramAudioItem;
  }
  
  /**
   * Opens dialog 2 for the item with only title and description filled. The other info fields are blanked
   * so no earlier track's values remain.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrack = null;
    this.activity.stopRefreshAnimation();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.infoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
