package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoDialogRunnable implements Runnable {
    final Audio305560 activity;
    final AudioItem item;

    TrackInfoDialogRunnable(Audio305560 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio305560.resetTrackInfo(activity);
        Audio305560.refreshTrackInfoView(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio305560.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
