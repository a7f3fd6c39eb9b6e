package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305471$17 implements TrackInfoListener {
    final Audio305471 audio;
    final AudioItem item;

    Audio305471$17(Audio305471 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio305471.access$5100(audio);
        audio.infoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track never
        // remain. Title, comment and path always come from the item.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio305471.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio305471.access$5300(audio);
        audio.showDialog(2);
    }
}
