package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305513$18
  implements Runnable
{
  final Audio305513 activity;
  final AudioItem item;

  Audio305513$18(Audio305513 paramAudio305513, AudioItem paramAudioItem)
  {
    this.activity = paramAudio305513;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio305513.access$5100(this.activity);
    Audio305513.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio305513.access$4900(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
