/*
 * Callback that fills the track-info fields of an Audio305626 from the given AudioItem and a
 * TrackInfo result, then swaps dialog 3 for dialog 2. A null result blanks artist, album and year;
 * shoutcast text and scroll position are always reset, and the pending task and item references
 * are cleared.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305626TrackInfoListener
  implements TrackInfoListener
{
  final Audio305626 audio;
  final AudioItem item;
  
  Audio305626TrackInfoListener(Audio305626 paramAudio305626, AudioItem paramAudioItem)
  {
    audio = paramAudio305626;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    audio.removeDialog(3);
    audio.stopRefresh();
    audio.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      audio.trackInfoArtist = paramTrackInfo.artist;
      audio.trackInfoAlbum = paramTrackInfo.album;
      audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoTask = null;
    audio.trackInfoItem = null;
    audio.showDialog(2);
  }
}
