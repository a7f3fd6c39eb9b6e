/*
 * Clears the pending track-info lookup on the Audio305441 activity, fills its track-info fields
 * from the item's title and description with blank artist, album, year and shoutcast values,
 * resets the scroll position, and shows dialog 2 in place of dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305441ShowTrackInfoRunnable implements Runnable {
    final Audio305441 activity;
    final AudioItem item;
    
    Audio305441ShowTrackInfoRunnable(final Audio305441 param, final AudioItem audioItem) {
        super();
        
        activity = param;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        
        activity.hideRefreshProgress();
        
        // These fields must be set before showDialog(2) is called.
        activity.trackInfoTitle = item.title;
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
