package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Metadata listener for a single item; the metadata is handed back to the activity together with
 * that item.
 */
final class Audio305578$16 implements RemoteTrackInfoTask.Listener {
  final Audio305578 this$0;
  final AudioItem val$item;

  Audio305578$16(Audio305578 paramAudio305578, AudioItem paramAudioItem) {
    this$0 = paramAudio305578;
    val$item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata paramTrackMetadata) {
    this$0.showTrackInfo(val$item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -1 and -3 keep the returned text in lastBadHtml; all other codes are
    // ignored.
    switch (paramInt) {
    case -1:
    case -3:
      this$0.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
