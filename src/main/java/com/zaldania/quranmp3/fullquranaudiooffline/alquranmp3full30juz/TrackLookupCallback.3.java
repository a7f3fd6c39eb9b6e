/*
 * Callback for a remote track lookup. A result is passed on to the activity together with the item
 * it was bound to.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackLookupCallback implements RemoteTrackInfoTask.Listener {
  final Audio305570 activity;
  final AudioItem item;
  TrackLookupCallback(Audio305570 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata) {
    Audio305570.access$3100(this.activity, this.item, metadata);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message in infoErrorMessage. Any other code is ignored, and no
    // dialog or toast is shown here.
    switch(code) {
      case -3:
      case -1:
        this.activity.infoErrorMessage = message;
        break;
      default:
        break;
    }
  }
}
