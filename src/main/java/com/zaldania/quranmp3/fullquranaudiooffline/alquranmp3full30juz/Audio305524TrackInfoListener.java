/*
 * Handles the result of a tag lookup for one item: it clears the pending task, removes dialog 3,
 * copies the title, description and any artist, album and year into the activity's fields, and
 * then opens dialog 2, which reads them.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Anonymous inner class for TrackInfoListener to preserve item reference
final class Audio305524TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio305524 outer;
    final /* synthetic */ AudioItem item;

    Audio305524TrackInfoListener(Audio305524 audio_305524, AudioItem audioItem) {
        outer = audio_305524;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;

        outer.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top for the new item.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        // The fields are set before showDialog so that the dialog shows this item.
        outer.stopRefreshAnimation();
        outer.showDialog(2);
    }
}
