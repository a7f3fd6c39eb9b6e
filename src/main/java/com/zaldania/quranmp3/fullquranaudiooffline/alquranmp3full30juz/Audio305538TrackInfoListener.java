/*
 * Receives track info for one AudioItem and copies it, with the item's own title and description,
 * into the Audio305538 activity's track-info fields. It clears the pending task and item, then
 * replaces dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305538TrackInfoListener
implements TrackInfoListener
{
    final AudioItem item;
    final Audio305538 activity;

    Audio305538TrackInfoListener(Audio305538 audio3055, AudioItem audioItem)
    {
        activity = audio3055;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
