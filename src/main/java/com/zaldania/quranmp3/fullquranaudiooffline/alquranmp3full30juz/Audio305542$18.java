package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305542$18
    implements Runnable
{

    Audio305542$18(Audio305542 audio305542, AudioItem audioitem)
    {
        activity = audio305542;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Every other field is blanked.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio305542.access$5100(activity);
        Audio305542.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio305542.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio305542 activity;
    final AudioItem item;
}
