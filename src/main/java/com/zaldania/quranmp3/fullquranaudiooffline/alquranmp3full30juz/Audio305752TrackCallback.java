/*
 * Listener for one RemoteTrackInfoTask request of Audio305752. onResult passes the metadata, with
 * the AudioItem captured at construction, to showTrackInfo, and onError may record the message on
 * the activity.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305752TrackCallback implements RemoteTrackInfoTask.Listener {
  final Audio305752 outer;
  final AudioItem item;

  Audio305752TrackCallback(Audio305752 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata) {
    outer.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String message, int num) {
    // Only codes -3 and -1 keep the message in lastErrorHtml. All other codes are ignored.
    switch (num) {
      case -3:
      case -1:
        outer.lastErrorHtml = message;
        break;
      // Written out, but it has the same effect as leaving the case out.
      default:
        break;
    }
  }
}
