package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305747$17 implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackInfoListener
{

    final Audio305747 activity;
    final AudioItem item;

    /**
     * Fields default to empty strings when no info arrives, so later display code never sees null.
     * Notes are always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio305747.clearTrackInfoTask(activity);
        activity.trackTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackDetails = trackInfo.details;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackDetails = "";
        }
        activity.trackNotes = "";
        activity.trackDescription = item.desc;
        Audio305747.updateTrackInfo(activity);
        // The flag is set before dialog 2 is shown, after progress has stopped.
        activity.trackInfoShown = true;
        Audio305747.stopTrackInfoProgress(activity);
        activity.showDialog(2);
    }

    Audio305747$17(Audio305747 audio305747, AudioItem audioItem)
    {
        activity = audio305747;
        item = audioItem;
    }
}
