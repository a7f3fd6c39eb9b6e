/*
 * Runnable that builds the track info from the AudioItem alone: the title and description come
 * from the item, and the artist, album, genre and notes are blank. It then marks infoLoaded and
 * shows dialog 2 in place of dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoFallback implements Runnable {
  final Audio305570 activity;
  final AudioItem item;

  TrackInfoFallback(Audio305570 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog( 3);
    Audio305570.access$5100(this.activity);
    Audio305570.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoNotes = "";
    this.activity.infoDescription = this.item.description;
    Audio305570.access$4900(this.activity);
    // infoLoaded is set only after every info field is filled and just before showDialog(2).
    this.activity.infoLoaded = true;
    this.activity.showDialog( 2);
  }
}
