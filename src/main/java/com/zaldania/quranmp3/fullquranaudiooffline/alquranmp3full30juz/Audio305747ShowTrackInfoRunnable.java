/*
 * Shows the track-info dialog for one item without fetched metadata: when run, it clears the
 * pending track-info request on the activity, stops the spinner, and fills the activity's
 * track-info fields from the item's title and description, with artist, album, year and shoutcast
 * left blank. It then removes dialog 3 and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305747ShowTrackInfoRunnable
    implements Runnable
{

    final Audio305747 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.stopRefreshSpinner();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio305747ShowTrackInfoRunnable(Audio305747 audio305747, AudioItem audioItem)
    {
        activity = audio305747;
        item = audioItem;
    }
}
