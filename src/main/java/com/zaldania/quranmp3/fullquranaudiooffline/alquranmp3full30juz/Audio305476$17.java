package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305476$17 implements TrackInfoListener {
    final Audio305476 audio;
    final AudioItem item;
    
    Audio305476$17(Audio305476 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3); // wait message dialog
        audio.confirmShowTrackInfo();
        audio.trackInfoFile = item.uri;
        if(trackInfo != null){
        	audio.trackInfoTitle = trackInfo.trackName;
        	audio.trackInfoAlbum = trackInfo.albumName;
        	audio.trackInfoArtist = trackInfo.artistName;
        }
        else{
    		audio.trackInfoTitle = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoArtist = "";
        }
        // The meta field is always cleared, whatever the result.
        audio.trackInfoMeta = "";
        audio.trackInfoUrl = item.uri;
        audio.launchShowTrackInfo();
        audio.showingTrackInfo = true;
        audio.incrementModalCount();
        audio.showDialog(2); // track info dialog
    }
}
