package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305454ShowTrackInfoRunnable implements Runnable {
    final Audio305454 activity;
    final AudioItem item;

    Audio305454ShowTrackInfoRunnable(Audio305454 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the track-info callback, but with no track data: every tag field is
        // blanked and only the title and description are taken from the item.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.hideRefreshItem();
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
