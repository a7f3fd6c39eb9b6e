package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305589$18
implements Runnable {
    final Audio305589 activity;
    final AudioItem audio;

    Audio305589$18(Audio305589 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audio = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio305589.stopAnimatingProgressDrawable(this.activity);
        Audio305589.configureToolbar(this.activity);
        this.activity.trackInfoTitle = this.audio.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audio.description;
        Audio305589.formatTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
