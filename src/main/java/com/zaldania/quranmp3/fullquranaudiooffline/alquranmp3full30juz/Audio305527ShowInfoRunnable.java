package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305527ShowInfoRunnable
    implements Runnable
{

    final Audio305527 activity;
    final AudioItem item;

    Audio305527ShowInfoRunnable(Audio305527 owner, AudioItem audioItem)
    {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Used when no lookup result is available. The lookup state is cleared and refreshing
        // stops before the fields are filled, and only the item's title and description are shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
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
