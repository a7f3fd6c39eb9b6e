/*
 * Runnable that shows the track-info dialog for an item using only its title and description. It
 * removes dialog 3, clears the pending task and track, stops the refresh animation, blanks artist,
 * album, year and shoutcast, resets the scroll, and then shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305578ShowTrackInfoRunnable implements Runnable {
  final Audio305578 activity;
  final AudioItem item;

  Audio305578ShowTrackInfoRunnable(Audio305578 paramAudio305578, AudioItem paramAudioItem) {
    activity = paramAudio305578;
    item = paramAudioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrack = null;
    activity.stopRefreshAnimation();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
