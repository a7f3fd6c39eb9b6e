package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Replaces dialog 3 with the track info dialog 2. The fields come from the item and the loaded
 * tags.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio305560 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio305560 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio305560.resetTrackInfo(activity);
        activity.infoTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of keeping an earlier track's
        // values.
        if(trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio305560.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio305560.refreshTrackInfoView(activity);
        activity.showDialog(2);
    }
}
