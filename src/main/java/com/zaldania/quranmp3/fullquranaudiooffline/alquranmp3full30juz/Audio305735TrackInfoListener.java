/*
 * Receives the result of a track-info lookup and shows it. It clears the pending task and item and
 * takes the title and description from the item. Artist, album and year come from the lookup
 * result, and the remaining fields are reset before the dialog opens.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305735TrackInfoListener implements TrackInfoListener {
    final Audio305735 activity;
    final AudioItem audioItem;

    Audio305735TrackInfoListener(Audio305735 audio, AudioItem item) {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;

        // A null result shows empty strings instead of leaving the previous track's artist, album
        // and year.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.hideRefreshProgress();

        activity.showDialog(2);
    }
}
