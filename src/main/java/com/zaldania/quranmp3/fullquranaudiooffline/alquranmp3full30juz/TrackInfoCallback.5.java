/*
 * Receives TrackInfo for an AudioItem and fills the owner activity's track-info fields, taking
 * title and description from the item and artist, album and year from the info, then removes
 * dialog 3 and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio305631 owner2;
    final AudioItem track;

    TrackInfoCallback(Audio305631 audio_305631, AudioItem audioItem) {
        this.owner2 = audio_305631;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner2.removeDialog(3);
        this.owner2.markActivityInUse();
        this.owner2.trackInfoTitle = this.track.title;
        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            this.owner2.trackInfoArtist = info.artist;
            this.owner2.trackInfoAlbum = info.album;
            this.owner2.trackInfoYear = info.year;
        } else {
            this.owner2.trackInfoArtist = "";
            this.owner2.trackInfoAlbum = "";
            this.owner2.trackInfoYear = "";
        }
        this.owner2.trackInfoShoutcast = "";
        this.owner2.trackInfoDescription = this.track.description;
        this.owner2.configureTrackInfoDialog();
        this.owner2.showingTrackInfo = true;
        // Buttons are updated only after the fields are set and showingTrackInfo is true.
        this.owner2.updateTrackInfoButtons();
        this.owner2.showDialog(2);
    }
}
