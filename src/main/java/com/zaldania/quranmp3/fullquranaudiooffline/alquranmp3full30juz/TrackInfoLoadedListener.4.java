/*
 * Listener that fills the activity's info fields once track info arrives. The title and
 * description come from the AudioItem, and the artist, album and genre come from the TrackInfo. It
 * then marks infoLoaded and replaces dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoLoadedListener implements TrackInfoListener {
  final Audio305570 activity;
  final AudioItem item;

  TrackInfoLoadedListener(Audio305570 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog( 3);
    Audio305570.access$5100(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with the artist, album and genre left blank.
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }

    this.activity.infoNotes = "";
    this.activity.infoDescription = this.item.description;
    Audio305570.access$4900(this.activity);
    this.activity.infoLoaded = true;
    Audio305570.access$5300(this.activity);
    this.activity.showDialog( 2);
  }
}
