package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows the track info dialog with only the title and description of the {@link AudioItem}.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio305482 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio305482 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same flow as the loaded listener, but without TrackInfo.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Empty strings overwrite any artist, album and year left from a previous track. All
        // fields must be set before the dialog is shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
