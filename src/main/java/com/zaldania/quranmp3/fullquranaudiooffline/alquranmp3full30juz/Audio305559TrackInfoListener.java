/*
 * TrackInfoListener for one AudioItem that fills the owner's track-info fields and shows dialog 2.
 * The title and description come from the item; artist, album and year come from the TrackInfo.
 * The shoutcast text is always blank and the scroll position returns to the top.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305559TrackInfoListener
        implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo sets empty strings, so the previous track's artist, album and year
        // never carry over.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.stopRefreshSpin();
        owner.showDialog(2);
    }

    final Audio305559 owner;

    final AudioItem item;

    Audio305559TrackInfoListener(Audio305559 originatingclass, AudioItem audiotem) {
        owner = originatingclass;
        item = audiotem;
    }
}
