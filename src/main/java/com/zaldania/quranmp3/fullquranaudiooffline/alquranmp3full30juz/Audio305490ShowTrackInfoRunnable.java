/*
 * Shows track info built only from the item's title and description. It drops progress dialog 3
 * and the pending lookup, stops the refresh indicator, then opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305490ShowTrackInfoRunnable implements Runnable {
    final Audio305490 owner;
    final AudioItem item;

    Audio305490ShowTrackInfoRunnable(Audio305490 audio305490, AudioItem audioItem) {
        owner = audio305490;
        item = audioItem;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.stopRefreshAnimation();

		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked, so values from an earlier track cannot
		// linger in the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;			
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
