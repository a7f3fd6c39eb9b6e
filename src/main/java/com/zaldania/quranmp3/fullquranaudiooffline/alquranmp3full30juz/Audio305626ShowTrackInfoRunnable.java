/*
 * Runnable that ends a track info lookup without metadata: it closes dialog 3, calls stopRefresh,
 * clears the pending lookup and opens dialog 2 with only the item's title and description.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305626ShowTrackInfoRunnable
  implements Runnable
{
  final Audio305626 audio;
  final AudioItem item;
  
  Audio305626ShowTrackInfoRunnable(Audio305626 paramAudio305626, AudioItem paramAudioItem)
  {
    audio = paramAudio305626;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.stopRefresh();
    audio.trackInfoTask = null;
    audio.trackInfoItem = null;
    audio.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are blanked so that no values from an earlier lookup stay
    // in the dialog.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The scroll position is reset so the dialog opens at the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
