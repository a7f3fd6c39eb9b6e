/*
 * Fills the activity's track-info fields from the AudioItem alone, blanking artist, album, year
 * and bitrate. It then refreshes the views, marks track info as shown and swaps dialog 3 for
 * dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoRunnable implements Runnable {
    // --- Members
    final Audio305562 activity;
    final AudioItem item;

    // --- Constructor
    ShowTrackInfoRunnable(Audio305562 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // implement the Runnable interface
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        // The loader is released before the fields are overwritten, so a late result cannot arrive
        // through it afterwards.
        activity.releaseTrackInfoLoader();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackBitrate = "";
        activity.trackFilePath = item.filePath;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
