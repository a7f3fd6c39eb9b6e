package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305439TrackInfoListener
  implements TrackInfoListener
{
  final Audio305439 activity;
  final AudioItem item;

  Audio305439TrackInfoListener(Audio305439 paramAudio305439, AudioItem paramAudioItem)
  {
    this.activity = paramAudio305439;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrack = null;
    this.activity.infoTitle = this.item.title;
    // A null TrackInfo still opens dialog 2. Artist, album and year are blanked so no earlier
    // track's values show.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.infoScrollY = 0;
    // The showing flag is set before refreshing stops and dialog 2 opens.
    this.activity.showingTrackInfo = true;
    this.activity.stopRefreshAnimation();
    this.activity.showDialog(2);
  }
}
