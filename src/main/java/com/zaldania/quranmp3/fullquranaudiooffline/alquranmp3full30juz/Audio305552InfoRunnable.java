/*
 * Fills the activity's track-info fields from the AudioItem's title and description alone, with
 * artist, album, year and shoutcast empty, clears the pending request, hides the refresh
 * indicator, then removes dialog 3 and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305552InfoRunnable implements Runnable {
	
	final Audio305552 outer;
	final AudioItem item;
	
	Audio305552InfoRunnable(Audio305552 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		
		outer.hideRefreshIndicator();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
