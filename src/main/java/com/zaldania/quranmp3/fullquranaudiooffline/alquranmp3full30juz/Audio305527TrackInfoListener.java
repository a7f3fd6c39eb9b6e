/*
 * Callback that fills the activity's track-info fields for one audio item from a lookup result,
 * then stops the refresh animation and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305527TrackInfoListener implements TrackInfoListener
{

    final Audio305527 activity;
    final AudioItem item;

    Audio305527TrackInfoListener(Audio305527 owner, AudioItem audioItem)
    {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo mTrackInfo)
    {
        // The lookup state is cleared before anything else, and the fields are filled before
        // dialog 2 is shown, so it shows the new values.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank and the title
        // and description taken from the item.
        if(mTrackInfo != null)
        {
            activity.trackInfoArtist = mTrackInfo.artist;
            activity.trackInfoAlbum = mTrackInfo.album;
            activity.trackInfoYear = mTrackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field and scroll offset are reset on every call, so earlier values never
        // carry over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
