package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Anonymous inner class for TrackInfoListener to preserve item reference
final class Audio305524$17 implements TrackInfoListener {
    final /* synthetic */ Audio305524 outer;
    final /* synthetic */ AudioItem val$item;

    Audio305524$17(Audio305524 audio_305524, AudioItem audioItem) {
        outer = audio_305524;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and old info cleared before the new fields are set. A null trackInfo
        // gives empty strings rather than nulls, so the dialog fields are never null.
        outer.removeDialog(3);
        Audio305524.clearTrackInfo(outer);

        outer.infoFileName = val$item.fileName;

        if (trackInfo != null) {
            outer.infoTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
        } else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }

        outer.infoDetails = "";
        outer.infoPath = val$item.uri;

        // Called after every field is set so the view shows this item.
        Audio305524.updateTitleView(outer);

        outer.trackInfoShown = true;
        Audio305524.resetPlayback(outer);
        outer.showDialog(2);
    }
}
