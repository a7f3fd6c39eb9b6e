/*
 * Listener that turns a finished track lookup into the track-info dialog. It clears the pending
 * task and item and copies the item's title and description. It fills artist, album and year from
 * the result, resets scrollY, hides the refresh item and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305433TrackInfoListener implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo arr)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank rather than
        // null.
        if (arr != null)
        {
            audio.trackInfoArtist = arr.artist;
            audio.trackInfoAlbum = arr.album;
            audio.trackInfoYear = arr.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked, because this path never carries stream metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.scrollY = 0;
        audio.showingTrackInfo = true;
        audio.hideRefreshItem();
        audio.showDialog(2);
    }

    final Audio305433 audio;
    final AudioItem item;
    Audio305433TrackInfoListener(Audio305433 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
