/*
 * Closes dialog 3 and shows dialog 2 for one Audio305542 item without fetched tags, clearing the
 * pending task and item first.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305542ShowTrackInfoRunnable
    implements Runnable
{

    Audio305542ShowTrackInfoRunnable(Audio305542 audio305542, AudioItem audioitem)
    {
        activity = audio305542;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Every other field is blanked.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        // The refresh animation stops here before the fields are set, unlike
        // Audio305542TrackInfoListener, which stops it just before showDialog.
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Both this runnable and the listener set the flag before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio305542 activity;
    final AudioItem item;
}
