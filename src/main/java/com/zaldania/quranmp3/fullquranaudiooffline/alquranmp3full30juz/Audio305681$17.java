package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305681$17 implements TrackInfoListener {
    final Audio305681 outer;
    final AudioItem item;

    Audio305681$17(Audio305681 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo) {
        this.outer.removeDialog(3);
        Audio305681.access$5100(this.outer);
        this.outer.infoTrackName = this.item.name;
        if (trackinfo != null) {
            this.outer.infoArtist = trackinfo.artist;
            this.outer.infoAlbum = trackinfo.album;
            this.outer.infoYear = trackinfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }

        // The comment is always cleared, because trackinfo does not supply it here.
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audio305681.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        Audio305681.access$5300(this.outer);
        this.outer.showDialog(2);
    }
}
