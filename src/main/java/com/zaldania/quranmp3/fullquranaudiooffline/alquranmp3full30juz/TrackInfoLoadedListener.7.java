/*
 * Receives fetched track info and fills the owner's track-info fields from it, taking title and
 * description from the AudioItem, then sets showingTrackInfo and shows dialog 2 after removing
 * dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio305716 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio305716 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio305716.access$5100(owner);
        owner.trackInfoTitle = item.title;

        // A null result blanks artist, album and year so values from an earlier track are not
        // shown; shoutcast is always blanked.
        if (trackInfo != null) {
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

        Audio305716.access$4900(owner);
        owner.showingTrackInfo = true;

        Audio305716.access$5300(owner);
        owner.showDialog(2);
    }
}
