package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305514$17 implements TrackInfoListener {
    final Audio305514 this$0;
    final AudioItem val$item;

    Audio305514$17(Audio305514 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfo = null;
        
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this$0.trackInfoShoutcast = ""; 
        this$0.trackInfoDescription = val$item.description;
        
        this$0.trackInfoScrollY = 0;
        
        // Set before showDialog(2).
        this$0.showingTrackInfo = true;
        
        this$0.stopRefreshSpinner();
        
        this$0.showDialog(2);
    }
}
