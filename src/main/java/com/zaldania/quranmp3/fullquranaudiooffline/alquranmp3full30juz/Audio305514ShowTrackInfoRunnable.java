/*
 * Runnable that shows track info for one AudioItem when no metadata is available. When run, it
 * closes one dialog and clears the activity's pending track-info task fields. It then fills the
 * title and description from the item, leaves the other fields empty, resets the scroll position
 * and opens the other dialog.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305514ShowTrackInfoRunnable implements Runnable {
    final Audio305514 outer;
    final AudioItem item;

    Audio305514ShowTrackInfoRunnable(Audio305514 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {            
        outer.removeDialog(3);
        
        // Same as Audio305514TrackInfoListener with no track info. Here stopRefreshSpinner runs before the fields are
        // filled.
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        
        outer.stopRefreshSpinner();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = ""; 
        outer.trackInfoDescription = item.description;
        
        outer.trackInfoScrollY = 0;
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
