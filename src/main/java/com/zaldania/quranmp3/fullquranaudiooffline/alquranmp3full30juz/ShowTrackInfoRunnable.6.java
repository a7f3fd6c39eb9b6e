/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty, and then opens dialog 2. Before that it removes dialog 3 and calls two static
 * Audio305668 helpers, and it calls a third helper after the fields are set.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Show track metadata (once we get it).
final class ShowTrackInfoRunnable implements Runnable {
    private final AudioItem audioItem;

    ShowTrackInfoRunnable(final Audio305668 this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio305668.access$5100(this.this$0);
        Audio305668.access$5300(this.this$0);

        // Prepare some fields for display
        this.this$0.trackInfoTitle = audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = audioItem.description;

        Audio305668.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Audio305668 this$0;
}
