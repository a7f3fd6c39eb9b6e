/*
 * Track-info task listener: a result is passed with the item to the owner's showTrackInfo, and for
 * error codes -3 and -1 the given source is kept in owner.lastHtmlSource.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305608TrackInfoCallback
  implements RemoteTrackInfoTask.Listener
{
  final Audio305608 owner;
  final AudioItem item;
  
  Audio305608TrackInfoCallback(Audio305608 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(String source, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.owner.lastHtmlSource = source;
      break;
    // Other error codes are ignored, and nothing is shown or cleared.
    default:
      break;
    }
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }
}
