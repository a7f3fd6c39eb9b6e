/*
 * Receives a TrackInfo result for one item and hands it to the Audio305441 activity: it clears the
 * pending lookup, fills the track-info fields from the item and the result, resets the scroll
 * position, hides the refresh progress and shows dialog 2 in place of dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305441TrackInfoListener implements TrackInfoListener {
    final Audio305441 activity;
    final AudioItem item;
    
    Audio305441TrackInfoListener(final Audio305441 param, final AudioItem audioItem) {
        super();
        
        activity = param;
        item = audioItem;
    }
    
    /**
     * The track info fields must be filled before showDialog(2), which
     * read them.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year; the shoutcast
        // field is blank in both cases.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        
        // The progress indicator is hidden before the dialog opens.
        activity.hideRefreshProgress();
        activity.showDialog(2);
    }
}
