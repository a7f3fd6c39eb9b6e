package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305693$17 implements TrackInfoListener
{
    final Audio305693 this$0;
    final AudioItem val$a;

    Audio305693$17(Audio305693 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$a.title;
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.hideRefreshItem();
        this$0.showDialog(2);
    }
}
