/*
 * Passes the outcome of a remote track-info lookup for one item to the activity. A result goes to
 * showTrackInfo. An error with code -1 or -3 stores its string in lastBadHtml, and any other code
 * is ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305578TrackCallback implements RemoteTrackInfoTask.Listener {
  final Audio305578 outer;
  final AudioItem item;

  Audio305578TrackCallback(Audio305578 paramAudio305578, AudioItem paramAudioItem) {
    outer = paramAudio305578;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata paramTrackMetadata) {
    outer.showTrackInfo(item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    switch (paramInt) {
    case -1:
    case -3:
      outer.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
