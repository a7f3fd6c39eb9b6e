/*
 * Closes the wait dialog, clears the pending lookup state and hides the refresh action, then opens
 * the track info dialog with only the item's title and description.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305476ShowTrackInfoRunnable implements Runnable {
    final Audio305476 audio;
    final AudioItem item;
    
    Audio305476ShowTrackInfoRunnable(Audio305476 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3); // wait message dialog
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		// Album, artist, year and shoutcast are reset to empty strings so no value from an earlier
		// track remains.
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
        audio.showDialog(2); // track info dialog
    }
}
