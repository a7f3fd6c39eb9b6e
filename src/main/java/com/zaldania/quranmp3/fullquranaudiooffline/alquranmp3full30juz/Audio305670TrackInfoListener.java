package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305670$17 implements TrackInfoListener
{
    final Audio305670 this$0;
    final AudioItem val$item;

    Audio305670$17(Audio305670 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown further down.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year fall back to empty strings instead of stale
        // values from an earlier track.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // This is set before showDialog(2), so the flag is already true when the dialog is
        // created.
        this$0.showingTrackInfo = true;
        this$0.stopRefreshAnimation();
        this$0.showDialog(2);
    }
}
