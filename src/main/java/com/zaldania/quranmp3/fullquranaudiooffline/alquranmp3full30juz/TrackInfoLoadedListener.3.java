/*
 * Handles a finished track-info lookup for one item: closes dialog 3, sets outer's track-info
 * fields from the item and the result, updates and refreshes them, marks track info as showing,
 * and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio305511 outer;
	final AudioItem item;
	TrackInfoLoadedListener(Audio305511 arg, AudioItem arg2) {
		this.outer = arg;
		this.item = arg2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year as empty strings
		// rather than null.
		if (trackInfo != null) {
			outer.trackInfoArtist 
			= trackInfo.artist;
			outer.trackInfoAlbum 
			= trackInfo.album;
			outer.trackInfoYear
			= trackInfo.year;            	
		} else {
			outer.trackInfoArtist 
			= "";
			outer.trackInfoAlbum 
			= "";
			outer.trackInfoYear
			= "";            	            	
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}
	
}
