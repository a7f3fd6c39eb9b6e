/*
 * Callback for RemoteTrackInfoTask that is bound to one activity and one item. Results go straight
 * on, while errors only record HTML for some codes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Forwards metadata to Audio305495.showTrackInfoDialog with the item it was created for.
 */
final class TrackLookupListener implements RemoteTrackInfoTask.Listener {
   final Audio305495 activity;
   final AudioItem   item;

   TrackLookupListener (Audio305495 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult (TrackMetadata trackData) {
      activity.showTrackInfoDialog(item, trackData);
   }

   @Override
   public final void onError (String html, int error) {
      // Codes -3 and -1 both fall through to store the raw HTML in lastBadHtml; every other code
      // is ignored, and onError shows nothing to the user.
      switch (error) {
         case -3:
         case -1:
            activity.lastBadHtml = html;
         default:
            break;
      }
   }
}
