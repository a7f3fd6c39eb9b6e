package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * On success, hands the metadata to showTrackInfo with the item this listener was created
 * for. Errors are not shown to the user here.
 */
final class Audio305443TrackCallback implements RemoteTrackInfoTask.Listener {
  final Audio305443 audio;
  final AudioItem item;

  Audio305443TrackCallback(Audio305443 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String html, int responseCode) {
    // keep the response body for these error codes
    switch (responseCode) {
      case -3:
      case -1:
        audio.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
