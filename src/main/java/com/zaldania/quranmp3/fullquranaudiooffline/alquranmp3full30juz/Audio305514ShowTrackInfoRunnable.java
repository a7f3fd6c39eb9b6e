package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305514$18 implements Runnable {
    final Audio305514 this$0;
    final AudioItem val$item;

    Audio305514$18(Audio305514 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {            
        this$0.removeDialog(3);
        
        // Same as Audio305514$17 with no track info. Here stopRefreshSpinner runs before the fields are
        // filled.
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfo = null;
        
        this$0.stopRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        // Only title and description come from the item; the rest are cleared.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = ""; 
        this$0.trackInfoDescription = val$item.description;
        
        this$0.trackInfoScrollY = 0;
        
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
