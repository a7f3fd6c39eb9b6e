package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305538$17
implements TrackInfoListener
{
    final AudioItem item;
    final Audio305538 activity;

    Audio305538$17(Audio305538 audio3055, AudioItem audioItem)
    {
        activity = audio3055;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Without track info the fields are blanked
        // so stale values from an earlier track do not appear.
        activity.removeDialog(3);
        Audio305538.access$5100(activity);
        activity.infoTitle = item.title;
        if(trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.year;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment is always blank here, whatever trackInfo holds.
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        Audio305538.access$4900(activity);
        activity.trackInfoLoaded = true;
        Audio305538.access$5300(activity);
        activity.showDialog(2);
    }
}
