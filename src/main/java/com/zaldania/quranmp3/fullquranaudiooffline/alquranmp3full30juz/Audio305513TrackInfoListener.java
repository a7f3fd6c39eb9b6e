/*
 * Receives the result of a track-info lookup for one AudioItem and copies it into fields of the
 * Audio305513 activity, then removes dialog 3 and shows dialog 2. Clearing the activity's task and
 * pending item first marks the lookup as finished before the new dialog opens.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305513TrackInfoListener
  implements TrackInfoListener
{
  final Audio305513 activity;
  final AudioItem item;

  Audio305513TrackInfoListener(Audio305513 paramAudio305513, AudioItem paramAudioItem)
  {
    this.activity = paramAudio305513;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings;
    // title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.collapseRefreshAction();
    this.activity.showDialog(2);
  }
}
