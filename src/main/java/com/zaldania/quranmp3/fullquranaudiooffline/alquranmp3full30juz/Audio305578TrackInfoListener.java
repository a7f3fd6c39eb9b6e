/*
 * Fills the activity's track-info fields for one item when a lookup finishes, then replaces dialog
 * 3 with dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are left blank when it is null, and the task, pending track and scroll
 * position are reset.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305578TrackInfoListener implements TrackInfoListener {
  final Audio305578 activity;
  final AudioItem item;

  Audio305578TrackInfoListener(Audio305578 paramAudio305578, AudioItem paramAudioItem) {
    activity = paramAudio305578;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrack = null;
    activity.trackInfoTitle = item.title;
    if (paramTrackInfo != null) {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.stopRefreshAnimation();
    activity.showDialog(2);
  }
}
