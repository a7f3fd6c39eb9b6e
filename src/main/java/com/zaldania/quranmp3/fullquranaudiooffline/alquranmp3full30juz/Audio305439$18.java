package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305439$18
  implements Runnable
{
  final Audio305439 activity;
  final AudioItem item;

  Audio305439$18(Audio305439 paramAudio305439, AudioItem paramAudioItem)
  {
    this.activity = paramAudio305439;
    this.item = paramAudioItem;
  }
  
  /**
   * Opens dialog 2 for the item with only title and path filled. The other info fields are blanked
   * so no earlier track's values remain.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio305439.access$5100(this.activity);
    Audio305439.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoComment = "";
    this.activity.infoNote = "";
    this.activity.infoPath = this.item.path;
    Audio305439.access$4900(this.activity);
    this.activity.trackFavorited = true;
    this.activity.showDialog(2);
  }
}
