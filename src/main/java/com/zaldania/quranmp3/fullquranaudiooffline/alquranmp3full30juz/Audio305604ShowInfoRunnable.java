package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are blank.
 */
final class Audio305604ShowInfoRunnable implements Runnable {
    final Audio305604 outer;
    final AudioItem item;

    Audio305604ShowInfoRunnable(Audio305604 audioMain, AudioItem item) {
        outer = audioMain;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.clearTrackInfoState();

        // Runs before the fields are set. updateTrackInfoViews then pushes the new values into the
        // views.
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
