/*
 * Receives the lookup result for one item and opens dialog 2 on the outer object, with title and
 * description from the item and artist, album and year from the result.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305752TrackInfoListener implements TrackInfoListener {
  final Audio305752 outer;
  final AudioItem item;

  Audio305752TrackInfoListener(Audio305752 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track) {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with those three fields set to empty strings rather
    // than null.
    if (track != null) {
      outer.trackInfoArtist = track.artist;
      outer.trackInfoAlbum = track.album;
      outer.trackInfoYear = track.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is blanked in both branches.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.hideRefreshIndicator();
    outer.showDialog(2);
  }
}
