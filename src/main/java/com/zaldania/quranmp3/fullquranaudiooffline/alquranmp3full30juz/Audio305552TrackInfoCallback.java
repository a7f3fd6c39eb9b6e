/*
 * Fills the activity's track-info fields from the AudioItem and the received TrackInfo, clears the
 * pending request, hides the refresh indicator, then removes dialog 3 and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305552TrackInfoCallback implements TrackInfoListener {
	
	final Audio305552 outer;
	final AudioItem item;
	
	Audio305552TrackInfoCallback(Audio305552 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		
		outer.trackInfoTitle = item.title;
		// A null TrackInfo sets artist, album and year to empty strings, so the dialog shows only
		// the item's title and description.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.hideRefreshIndicator();
		
		outer.showDialog(2);
	}
}
