/*
 * Shows the track-info dialog for one item using only the item's own title and description. It
 * removes dialog 3, clears the pending task and item, and stops the refresh animation. It then
 * blanks artist, album, year and shoutcast, resets scroll to the top, and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305670ShowTrackInfoRunnable
    implements Runnable
{
    final Audio305670 activity;
    final AudioItem item;

    Audio305670ShowTrackInfoRunnable(Audio305670 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingInfoItem = null;
        activity.stopRefreshAnimation();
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
}
