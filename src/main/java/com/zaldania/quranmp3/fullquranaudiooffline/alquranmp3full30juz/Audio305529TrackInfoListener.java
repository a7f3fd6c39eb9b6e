/*
 * Receives the track-info result for one audio item and hands it to the owning screen. It closes
 * dialog 3, clears the owner's pending task and item, fills the owner's track-info fields, stops
 * the refresh animation and opens dialog 2. The title and description always come from the item,
 * while the artist, album and year come from the result.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305529TrackInfoListener implements TrackInfoListener
{
    final Audio305529 owner;

    final AudioItem item;

    Audio305529TrackInfoListener(final Audio305529 audio, final AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves the artist, album and year empty, so no values from an earlier
        // lookup carry over.
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }
}
