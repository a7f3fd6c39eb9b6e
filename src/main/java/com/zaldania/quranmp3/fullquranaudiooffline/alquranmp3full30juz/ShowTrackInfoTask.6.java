/*
 * Shows a track's details using only the AudioItem's title and description, clearing artist,
 * album, year and shoutcast, then setting showingTrackInfo and showing dialog 2 after removing
 * dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoTask implements Runnable {

    final Audio305716 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio305716 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio305716.access$5100(owner);
        Audio305716.access$5300(owner);

        // All six fields are assigned, so values left from a previously shown track never remain.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio305716.access$4900(owner);
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
