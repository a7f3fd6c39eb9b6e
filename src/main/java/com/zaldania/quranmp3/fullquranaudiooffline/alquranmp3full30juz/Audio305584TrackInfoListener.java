/*
 * Fills the activity's track-info fields for one item from a lookup result and shows dialog 2,
 * after removing dialog 3 and clearing the pending lookup.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305584TrackInfoListener
implements TrackInfoListener {
    final Audio305584 audio;
    final AudioItem item;

    Audio305584TrackInfoListener(Audio305584 audio305584, AudioItem audioItem) {
        this.audio = audio305584;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        // Task and item are cleared first, so the finished lookup is no longer recorded as pending
        // on the activity.
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of keeping the values from an
        // earlier item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast text is always emptied for this kind of result.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so that the dialog sees the flag.
        this.audio.showingTrackInfo = true;
        this.audio.stopRefreshAnimation();
        this.audio.showDialog(2);
    }
}
