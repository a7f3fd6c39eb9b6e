/*
 * Receives a TrackInfo and fills the activity's track fields. Title and path come from the item,
 * and artist, album and year come from the TrackInfo. It then refreshes the views and swaps dialog
 * 3 for dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoCallback implements TrackInfoListener {
    // --- Members
    final Audio305562 activity;
    final AudioItem item;

    // --- Constructor
    TrackInfoCallback(Audio305562 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // implement the TrackInfoListener interface
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.trackTitle = item.title;
        // A null TrackInfo blanks the three fields, giving the same result as
        // ShowTrackInfoRunnable.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }

        // The bitrate is blanked even when TrackInfo is present.
        activity.trackBitrate = "";
        activity.trackFilePath = item.filePath;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.releaseTrackInfoLoader();
        activity.showDialog(2);
    }
}
