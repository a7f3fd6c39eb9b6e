/*
 * Fills the activity's track-info fields from a TrackInfo result and from the item's own title and
 * description, then closes dialog 3 and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class AudioTrackInfoListener implements TrackInfoListener {

    final Audio305740 activity;
    final AudioItem item;

    AudioTrackInfoListener(Audio305740 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio305740.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year, so the user
        // still sees the title and description.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is left blank whatever the lookup returned.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio305740.bindTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio305740.refreshTrackInfoView(activity);
        activity.showDialog(2);
    }
}
