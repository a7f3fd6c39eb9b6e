package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305439$17
  implements TrackInfoListener
{
  final Audio305439 activity;
  final AudioItem item;

  Audio305439$17(Audio305439 paramAudio305439, AudioItem paramAudioItem)
  {
    this.activity = paramAudio305439;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio305439.access$5100(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null TrackInfo still opens dialog 2. Artist, album and comment are blanked so no earlier
    // track's values show.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoComment = paramTrackInfo.comment;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
    }
    this.activity.infoNote = "";
    this.activity.infoPath = this.item.path;
    Audio305439.access$4900(this.activity);
    // The favorited flag is set before access$5300 runs and dialog 2 opens.
    this.activity.trackFavorited = true;
    Audio305439.access$5300(this.activity);
    this.activity.showDialog(2);
  }
}
