/*
 * Dismisses dialog 3, clears the pending lookup state on the activity and opens dialog 2 with only
 * the item's title and description, which need no remote metadata.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305644ShowTrackInfoRunnable implements Runnable {

	final Audio305644 audio;
	final AudioItem item;
	
	Audio305644ShowTrackInfoRunnable(Audio305644 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
        audio.metadataTask = null;
		audio.pendingTrackInfoItem = null;
        audio.hideRefreshing();
        
   		// Just map what we already know and refresh views.
        audio.trackInfoTitle = item.title;
    	// Artist, album, year and shoutcast are set to empty strings so values from an earlier
    	// track are not shown.
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
