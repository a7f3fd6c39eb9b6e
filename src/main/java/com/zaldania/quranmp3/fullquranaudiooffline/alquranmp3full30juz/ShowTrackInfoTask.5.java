/*
 * Fills the owner activity's track-info fields from an AudioItem alone, with title and description
 * taken from the item and artist, album, year and shoutcast set to empty strings, then removes
 * dialog 3 and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoTask implements Runnable {
    final Audio305631 owner2;
    final AudioItem track;

    ShowTrackInfoTask(Audio305631 audio_305631, AudioItem audioItem) {
        this.owner2 = audio_305631;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.owner2.removeDialog(3);
        this.owner2.markActivityInUse();
        // Buttons are updated here before the fields are set, the reverse of the order in
        // TrackInfoCallback.
        this.owner2.updateTrackInfoButtons();
        this.owner2.trackInfoTitle = this.track.title;
        this.owner2.trackInfoArtist = "";
        this.owner2.trackInfoAlbum = "";
        this.owner2.trackInfoYear = "";
        this.owner2.trackInfoShoutcast = "";
        this.owner2.trackInfoDescription = this.track.description;
        this.owner2.configureTrackInfoDialog();
        this.owner2.showingTrackInfo = true;
        this.owner2.showDialog(2);
    }
}
