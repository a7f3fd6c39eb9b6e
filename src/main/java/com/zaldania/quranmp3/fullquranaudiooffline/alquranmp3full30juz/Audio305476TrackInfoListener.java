/*
 * Takes a track-info result for one captured item, clears the activity's pending lookup, fills the
 * info fields and opens the track info dialog.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305476TrackInfoListener implements TrackInfoListener {
    final Audio305476 audio;
    final AudioItem item;
    
    Audio305476TrackInfoListener(Audio305476 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3); // wait message dialog
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        // Title and description always come from the captured item, while artist, album and year
        // come from the result.
        audio.trackInfoTitle = item.title;
        // A null result sets those three to empty strings, so values from an earlier track never
        // remain.
        if(trackInfo != null){
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        }
        else{
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever the result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.hideRefreshAction();
        audio.showDialog(2); // track info dialog
    }
}
