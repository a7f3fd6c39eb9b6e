package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305471TrackInfoListener implements TrackInfoListener {
    final Audio305471 audio;
    final AudioItem item;

    Audio305471TrackInfoListener(Audio305471 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrack = null;
        audio.infoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track never
        // remain. Title, shoutcast and description always come from the item.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.stopRefreshAnimation();
        audio.showDialog(2);
    }
}
