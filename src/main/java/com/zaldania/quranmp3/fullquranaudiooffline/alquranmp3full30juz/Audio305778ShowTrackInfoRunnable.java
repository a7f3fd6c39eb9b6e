/*
 * A Runnable that shows the track-info dialog for an item using only its title and description. It
 * clears the artist, album, year and shoutcast fields and the pending task state, removes dialog 3
 * and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305778ShowTrackInfoRunnable implements Runnable {
    final Audio305778 activity;
    final AudioItem item;

    Audio305778ShowTrackInfoRunnable(Audio305778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
            activity.pendingItem = null;
        activity.stopRefreshAnimation();
        // All fields are set before showDialog, so the dialog reads the new values rather than
        // those of a previous item.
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
