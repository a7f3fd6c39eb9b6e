/*
 * Fills the activity's track info fields for one item without any lookup result, then swaps the
 * progress dialog for the info dialog.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305710ShowTrackInfoRunnable
    implements Runnable
{

    final Audio305710 activity;
    final AudioItem item;

    Audio305710ShowTrackInfoRunnable(Audio305710 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. All other fields are blanked.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Clearing the task and the item leaves no lookup marked as pending.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position starts at the top for the new content.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // All fields are set before this call, so the dialog opens with the new values.
        activity.showDialog(2);
    }
}
