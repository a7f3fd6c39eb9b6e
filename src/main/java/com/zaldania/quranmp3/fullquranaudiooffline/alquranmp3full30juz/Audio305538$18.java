package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305538$18
implements Runnable
{
    final AudioItem item;
    final Audio305538 activity;

    Audio305538$18(Audio305538 audio3055, AudioItem audioItem)
    {
        activity = audio3055;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same display path with no track info: only the title and file name are filled.
        activity.removeDialog(3);
        Audio305538.access$5100(activity);
        Audio305538.access$5300(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        Audio305538.access$4900(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
