/*
 * Passes the outcome of a RemoteTrackInfoTask lookup for one AudioItem to its Audio305476: results
 * are shown, and error text is kept only for codes -1 and -3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305476TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305476 audio;
    final AudioItem item;
    
    Audio305476TrackCallback(Audio305476 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void onError(String html, int statusCode) {
        // Codes not listed fall to default and are ignored.
        switch(statusCode) {
        default:
        case 0: 
        case -2: 
            break;
        case -1: 
        case -3: 
        	// Keep the response text for these error codes.
        	audio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }
}
