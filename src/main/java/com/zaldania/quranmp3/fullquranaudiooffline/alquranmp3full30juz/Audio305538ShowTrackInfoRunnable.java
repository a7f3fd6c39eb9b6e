/*
 * Opens dialog 2 on Audio305538 for an item without tag data, using the same fields that
 * Audio305538TrackInfoListener sets.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305538ShowTrackInfoRunnable
implements Runnable
{
    final AudioItem item;
    final Audio305538 activity;

    Audio305538ShowTrackInfoRunnable(Audio305538 audio3055, AudioItem audioItem)
    {
        activity = audio3055;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same display path with no track info: only the title and description are filled.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // The task and pending item are cleared before the dialog is shown.
        activity.pendingTrackInfoItem = null;
        // The refresh animation stops before the fields are set, while the listener stops it only
        // after setting showingTrackInfo.
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so that a scroll position from an earlier item is not reused.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
