/*
 * Receives track info for one item and opens dialog 2 with it: title and description come from the
 * item, while artist, album and year come from the TrackInfo, or are blank when it is null.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305443TrackInfoListener implements TrackInfoListener {
  final Audio305443 audio;
  final AudioItem item;

  Audio305443TrackInfoListener(Audio305443 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackInfoItem = null;

    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Reset so the dialog opens scrolled to the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.collapseRefreshAction();
    audio.showDialog(2);
  }
}
