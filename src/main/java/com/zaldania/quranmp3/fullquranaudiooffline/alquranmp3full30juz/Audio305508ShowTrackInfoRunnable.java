/*
 * Fills the activity's track-info state from an AudioItem alone and swaps dialog 3, the one it
 * removes, for dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows track info using only the item's title and description, leaving the other fields empty,
 * then opens dialog 2.
 */
final class Audio305508ShowTrackInfoRunnable implements Runnable {
    Audio305508ShowTrackInfoRunnable(Audio305508 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed and the task and item references are cleared first, so no fetch
        // state is still set when dialog 2 opens.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackItem = null;
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Resetting trackInfoScrollY to 0 stops the previous track's scroll offset from carrying
        // over.
        audio.trackInfoScrollY = 0;

        // The flag is set before showDialog(2), so it is already true when the dialog is shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio305508 audio;
    final AudioItem item;
}
