/*
 * Turns the track info result for one item into the activity's track info fields, then shows
 * dialog 2 in place of dialog 3. The pending task and gettingTrackInfo are set to null first, and
 * the refresh spinner stops just before the dialog appears.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305514TrackInfoListener implements TrackInfoListener {
    final Audio305514 outer;
    /**
     * Item captured when the listener was made; its title and description fill the dialog.
     */
    final AudioItem item;

    Audio305514TrackInfoListener(Audio305514 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        
        // The title comes from the item, not from trackInfo, so it is set even when trackInfo is
        // null.
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        outer.trackInfoShoutcast = ""; 
        outer.trackInfoDescription = item.description;
        
        // A scroll position kept from an earlier item is not reused.
        outer.trackInfoScrollY = 0;
        
        // Set before showDialog(2).
        outer.showingTrackInfo = true;
        
        outer.stopRefreshSpinner();
        
        outer.showDialog(2);
    }
}
