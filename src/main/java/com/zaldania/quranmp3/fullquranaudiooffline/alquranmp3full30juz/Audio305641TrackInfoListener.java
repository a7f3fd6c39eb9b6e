/*
 * Receives track metadata for an audio item and fills the activity's track-info fields. It uses
 * blanks for artist, album and year when trackInfo is null, so values from an earlier item do not
 * carry over. It then clears the pending request, stops the spinner, removes one dialog and shows
 * another.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305641TrackInfoListener
    implements TrackInfoListener
{

    final Audio305641 activity;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = audioItem.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopRefreshSpinner();
        activity.showDialog(2);
    }

    Audio305641TrackInfoListener(Audio305641 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }
}
