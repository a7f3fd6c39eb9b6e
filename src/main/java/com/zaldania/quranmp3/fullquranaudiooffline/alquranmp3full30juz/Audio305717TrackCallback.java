/*
 * Receives the result of a remote track-info task for one item. On success it passes the item and
 * metadata to owner.showTrackInfo. On codes -3 and -1 it keeps the returned HTML in
 * owner.lastBadHtml, and it ignores every other error code.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305717TrackCallback implements RemoteTrackInfoTask.Listener {

  private final Audio305717 owner;
  private final AudioItem item;


  Audio305717TrackCallback(final Audio305717 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackMetadata tm) {
    owner.showTrackInfo(item, tm);
  }

  @Override
  public final void onError(final String html, final int code) {

    switch (code) {
      case -3: // FALLTHROUGH
      case -1: {
        owner.lastBadHtml = html;
        break;
      }
      default:
        break;
    }
  }


} // end class
