/*
 * Receives a remote track-info result for one item and hands it, together with that item, to the
 * activity for display.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305439TrackCallback
  implements RemoteTrackInfoTask.Listener
{
  final Audio305439 activity;
  final AudioItem item;

  Audio305439TrackCallback(Audio305439 paramAudio305439, AudioItem paramAudioItem)
  {
    this.activity = paramAudio305439;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    // Only codes -3 and -1 store the message on the activity; all other codes are ignored.
    case -3: 
    case -1: 
      this.activity.trackInfoError = paramString;
      break;
    default: 
      break;
    }
  }
  
  @Override
  public final void onResult(TrackMetadata paramTrackResult)
  {
    this.activity.showTrackInfo(this.item, paramTrackResult);
  }
}
