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
        Audio305693.access$5100(this$0);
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
        Audio305693.access$4900(this$0);
        this$0.showingTrackInfo = true;
        Audio305693.access$5300(this$0);
        this$0.showDialog(2);
    }
}
