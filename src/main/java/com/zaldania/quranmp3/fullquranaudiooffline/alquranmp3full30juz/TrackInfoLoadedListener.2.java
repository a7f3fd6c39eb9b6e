/*
 * Fills the activity's track info fields when loading finishes: it closes dialog 3, hides the
 * refresh action, copies the title and description from the item and artist, album and year from
 * the loaded info, refreshes the views and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Fills the track info dialog of the activity once the {@link TrackInfo} has been loaded.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio305482 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio305482 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio305482.hideRefreshAction(activity);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are updated only after every field is set, and the dialog is shown last.
        Audio305482.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio305482.resetTrackInfoPanel(activity);
        activity.showDialog(2);
    }
}
