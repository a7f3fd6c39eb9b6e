/*
 * Fills the Audio305435 activity's track-info fields for one AudioItem from a TrackInfo result,
 * then opens dialog 2. The title and description always come from the item itself.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305435TrackInfoListener implements TrackInfoListener {
    final Audio305435 outer;
    final AudioItem item;

    Audio305435TrackInfoListener(Audio305435 audio305435playlistviewerActivity, AudioItem audioitem) {
        outer = audio305435playlistviewerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Unlike Audio305435ShowTrackInfoRunnable, this calls stopRefreshing after the fields are
        // set, just before the dialog opens.
        outer.stopRefreshing();
        outer.showDialog(2);
    }
}
