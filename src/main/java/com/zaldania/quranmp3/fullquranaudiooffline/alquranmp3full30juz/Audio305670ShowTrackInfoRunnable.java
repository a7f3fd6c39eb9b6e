package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305670$18
    implements Runnable
{
    final Audio305670 this$0;
    final AudioItem val$item;

    Audio305670$18(Audio305670 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the listener-based path, but with no remote info. Only the item's title
        // and description are filled, and every other field is blanked.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // This is set before showDialog(2), as in the listener path.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
