/*
 * Shows track info for one AudioItem without fetched metadata. It removes dialog 3, clears the
 * pending task and item, collapses the refresh action, and then opens dialog 2 with only the title
 * and description.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305513ShowTrackInfoRunnable
  implements Runnable
{
  final Audio305513 activity;
  final AudioItem item;

  Audio305513ShowTrackInfoRunnable(Audio305513 paramAudio305513, AudioItem paramAudioItem)
  {
    this.activity = paramAudio305513;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.collapseRefreshAction();
    this.activity.trackInfoTitle = this.item.title;
    // These four fields get empty strings, not null, so no value from an earlier track remains.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll offset goes back to 0 and showingTrackInfo is set before dialog 2 opens.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
