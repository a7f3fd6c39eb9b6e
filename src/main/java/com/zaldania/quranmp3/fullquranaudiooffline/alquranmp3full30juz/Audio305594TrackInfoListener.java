package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows looked-up info for one item in dialog 2, replacing dialog 3 and the pending lookup.
 */
final class Audio305594TrackInfoListener implements TrackInfoListener
{
    final Audio305594 outer;
    final AudioItem item;

    Audio305594TrackInfoListener(Audio305594 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the pending lookup cleared first, so dialog 2 is the only info shown
        // for this item.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;

        outer.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The scroll position is reset before showDialog, so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.stopRefreshSpinner();
        outer.showDialog(2);
    }
}
