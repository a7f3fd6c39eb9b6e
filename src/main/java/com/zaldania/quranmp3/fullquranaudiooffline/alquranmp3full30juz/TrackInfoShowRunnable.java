/*
 * Shows the track info dialog for an item without any fetched metadata: it clears the owner's
 * pending lookup and spinner, fills title and description from the item and blanks the other
 * fields, matching what TrackInfoLoadCallback does for a null result.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoShowRunnable
implements Runnable
{
    final AudioItem item;
    
    TrackInfoShowRunnable(Audio305610 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio305610 owner;
}
