/*
 * Shows track info built only from the audio item. It clears the pending lookup state, hides the
 * refresh progress, takes the title and description from the item and blanks the other fields,
 * then resets the scroll position and swaps the dialogs.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305735ShowTrackInfoRunnable implements Runnable {
    final Audio305735 activity;
    final AudioItem audioItem;

    Audio305735ShowTrackInfoRunnable(Audio305735 audio, AudioItem item) {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;

        activity.hideRefreshProgress();
        activity.trackInfoTitle = audioItem.title;

        // No lookup result exists on this path, so these fields are set to "" to replace values
        // left from an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
