package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305641$18
    implements Runnable
{

    final Audio305641 activity;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio305641.access$5100(activity);
        Audio305641.access$5300(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio305641.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio305641$18(Audio305641 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }
}
