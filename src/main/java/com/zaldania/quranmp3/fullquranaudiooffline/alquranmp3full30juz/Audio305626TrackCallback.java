/*
 * Listener that ties a remote track lookup to one item on one activity: metadata goes to
 * showTrackInfo together with the stored item, and errors go to onError.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305626TrackCallback
  implements RemoteTrackInfoTask.Listener
{
  final Audio305626 audio;
  final AudioItem item;
  
  Audio305626TrackCallback(Audio305626 paramAudio305626, AudioItem paramAudioItem)
  {
    audio = paramAudio305626;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    // The item comes from the constructor, because the metadata alone does not say which track it
    // belongs to.
    audio.showTrackInfo(item, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the message in lastFailedUrl. Every other code is ignored.
    switch (paramInt)
    {
    default: 
      return;
    case -1: 
    case -3: 
      audio.lastFailedUrl = paramString;
    }
  }
}
