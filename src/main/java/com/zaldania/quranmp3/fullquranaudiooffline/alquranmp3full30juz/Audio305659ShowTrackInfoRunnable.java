/*
 * Opens the track-info dialog for an item using only the item's own title and description. It
 * first removes dialog 3, clears the pending track and task, stops the refresh animation, and
 * resets artist, album, year, Shoutcast text and scroll position before showing dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305659ShowTrackInfoRunnable implements Runnable
{
    final Audio305659 activity;
    final AudioItem item;
    
    Audio305659ShowTrackInfoRunnable(final Audio305659 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrack = null;
        this.activity.stopRefreshAnimation();
        // Unlike Audio305659TrackInfoListener, no metadata is applied, so every field other than
        // title and description is empty.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
