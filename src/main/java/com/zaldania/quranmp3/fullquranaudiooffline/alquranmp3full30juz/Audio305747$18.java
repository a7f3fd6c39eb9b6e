package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305747$18
    implements Runnable
{

    final Audio305747 activity;
    final AudioItem item;

    /**
     * Fallback path without a lookup. It shows only the item's own title and description and
     * blanks the rest.
     */
    @Override
    public final void run()
    {
        // The pending task and progress are cleared first, so a late result cannot overwrite these
        // fields.
        activity.removeDialog(3);
        Audio305747.clearTrackInfoTask(activity);
        Audio305747.stopTrackInfoProgress(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDetails = "";
        activity.trackNotes = "";
        activity.trackDescription = item.desc;
        Audio305747.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

    Audio305747$18(Audio305747 audio305747, AudioItem audioItem)
    {
        activity = audio305747;
        item = audioItem;
    }
}
