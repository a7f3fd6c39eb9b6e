/*
 * Receives the outcome of a RemoteTrackInfoTask for the AudioItem given at construction and
 * reports it to the Audio305513 activity. An error only updates a field and shows nothing.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305513TrackCallback
  implements RemoteTrackInfoTask.Listener
{
  final Audio305513 activity;
  final AudioItem item;

  Audio305513TrackCallback(Audio305513 paramAudio305513, AudioItem paramAudioItem)
  {
    this.activity = paramAudio305513;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    // The metadata is passed on with the stored item, so showTrackInfo gets the track it belongs
    // to.
    this.activity.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 record the URL in lastBadHtmlUrl. Every other code is ignored.
    switch (paramInt)
    {
    // The default case returns early, while -1 and -3 fall out of the switch to the assignment
    // below.
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtmlUrl = paramString;
  }
}
